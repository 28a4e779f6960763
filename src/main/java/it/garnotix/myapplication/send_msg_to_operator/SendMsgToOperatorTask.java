/*
 * Posts a message to the operator through the shared HTTP task. When it finishes, it reports to
 * the context through one of three methods. The response body is never read: success is assumed
 * when neither an exception nor a status code came back.
 */
package it.garnotix.myapplication.send_msg_to_operator;

import android.content.Context;

import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

/**
 * Sends a message to the operator and reports the outcome to the context if it is a
 * MsgToOperatorSender.
 */
public class SendMsgToOperatorTask extends BaseHttpAsyncTask<String> {

    SendMsgToOperatorTask(Context context) {
        super(context);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<String> result) {
        super.onPostExecute(result);

        Context context = getContextWeakReference().get();
        // instanceof is false for null as well, so a collected context also ends the method here.
        if (!(context instanceof MsgToOperatorSender)) {
            return;
        }

        MsgToOperatorSender sender = (MsgToOperatorSender) context;
        // The exception is tested before the status code. Any other outcome, including an empty
        // result, counts as completed.
        if (result.getException() != null) {
            sender.taskFailedWithException(result.getException());
        } else if (result.getHttpStatusCode() != null) {
            sender.connectionFailedWithHttpStatusCode(result.getHttpStatusCode());
        } else {
            sender.msgToTheOperatorTaskCompleted();
        }
    }
}
