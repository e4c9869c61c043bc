// Stand-in for the NIFCloud mobile backend SDK (com.nifcloud.mbaas.core.CallbackBase):
// the common type of the SDK's callbacks.
package com.nifcloud.mbaas.core;

public interface CallbackBase {
}
