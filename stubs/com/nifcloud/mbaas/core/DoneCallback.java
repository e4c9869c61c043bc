// Stand-in for the NIFCloud mobile backend SDK (com.nifcloud.mbaas.core.DoneCallback):
// told when a background save has finished; e is null on success. Called on the main thread.
package com.nifcloud.mbaas.core;

public interface DoneCallback extends CallbackBase {
    void done(NCMBException e);
}
