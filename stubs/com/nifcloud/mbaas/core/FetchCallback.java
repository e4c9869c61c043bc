// Stand-in for the NIFCloud mobile backend SDK (com.nifcloud.mbaas.core.FetchCallback):
// receives the fetched object, or the error. Called on the main thread.
package com.nifcloud.mbaas.core;

public interface FetchCallback<T extends NCMBBase> extends CallbackBase {
    void done(T object, NCMBException e);
}
