/*
 * Callback that receives the Result when an operation completes.
 */
package app.result;

public interface ResultCallback<SuccessType> {

    void onComplete(Result<SuccessType> result);
}
