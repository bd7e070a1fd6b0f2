package fr.sollafen.hippsystems;

/**
 * Receives the start, progress and outcome of a task, each with the task's response.
 */
public interface HSCallBack<T> {

    void onStart(T response);

    void onSuccess(T response);

    void onProgress(T response);

    void onFail(T response);
}
