// Stands in for the QuickBlox SDK (and its server): an adapter of QBEntityCallback that does nothing.
package com.quickblox.core;

import android.os.Bundle;

import java.util.List;

public class QBEntityCallbackImpl<T> implements QBEntityCallback<T> {
    @Override
    public void onSuccess(T result, Bundle params) {
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onError(List<String> errors) {
    }
}
