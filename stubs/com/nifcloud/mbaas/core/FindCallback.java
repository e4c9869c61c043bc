// Stand-in for the NIFCloud mobile backend SDK (com.nifcloud.mbaas.core.FindCallback):
// receives the objects a query found, or the error. Called on the main thread.
package com.nifcloud.mbaas.core;

import java.util.List;

public interface FindCallback<T extends NCMBBase> extends CallbackBase {
    void done(List<T> results, NCMBException e);
}
