/*
 * Records each callback by name, in call order, and keeps the last response, so tests compare a
 * sequence through the list's toString, such as [onStart, onFail].
 */
package fr.sollafen.hippsystems;

import java.util.ArrayList;
import java.util.List;

/** Test callback: the calls in order, and the last response. */
public class RecordingCallBack implements HSCallBack<HSCallBackResponseBase> {

    public final List<String> calls = new ArrayList<>();
    /**
     * Null until the first callback.
     */
    public HSCallBackResponseBase last;

    private void record(String call, HSCallBackResponseBase response) {
        calls.add(call);
        last = response;
    }

    public void onStart(HSCallBackResponseBase response) { record("onStart", response); }

    public void onSuccess(HSCallBackResponseBase response) { record("onSuccess", response); }

    public void onProgress(HSCallBackResponseBase response) { record("onProgress", response); }

    public void onFail(HSCallBackResponseBase response) { record("onFail", response); }
}
