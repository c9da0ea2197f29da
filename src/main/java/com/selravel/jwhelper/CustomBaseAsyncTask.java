/*
 * Base for background jobs that report progress in MainActivity's loading view, keyed by the
 * task's hashCode. execute registers the job unless the status text is "invisible", then runs it
 * on the thread pool or on the default serial executor. Progress values update the status text,
 * and onPostExecute runs the actionOnPostExecute hook before finishJob.
 */
package com.selravel.jwhelper;

import android.os.AsyncTask;

import java.util.ArrayList;

public class CustomBaseAsyncTask extends AsyncTask<Integer, Object, ArrayList<Object>> {
    String StatusText;

    public void execute(Integer identifier, String JobStatusText, boolean EnableMultithreading) {
        System.out.println("execute tast " + identifier);
        if (!JobStatusText.equals("invisible")) {
            MainActivity.manageLoadingView.addJob(this.hashCode());
            MainActivity.manageLoadingView.updateJobStatusString(this.hashCode(), JobStatusText);
        }
        if (EnableMultithreading) {
            super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, identifier);
        }
        else {
            super.execute(identifier);
        }
    }

    @Override
    protected ArrayList<Object> doInBackground(Integer... params) {
        return null;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        // The first progress value must be a String, or this cast throws ClassCastException.
        MainActivity.manageLoadingView.updateJobStatusString(this.hashCode(), (String) values[0]);
    }

    @Override
    protected void onPostExecute(ArrayList<Object> returnObjects) {
        actionOnPostExecute(returnObjects);

        MainActivity.manageLoadingView.finishJob(this.hashCode());
        System.out.println("job " + this.hashCode() + " finished!");
    }

    protected void actionOnPostExecute(ArrayList<Object> returnObjects) {
    }
}
