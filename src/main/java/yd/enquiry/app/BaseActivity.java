/*
 * Base for screens that load data behind one shared ProgressDialog. Subclasses implement loadData
 * and updateView, open the dialog with loadDataWithProgress and close it with
 * onLoadCompleteWithProgress, which also clears is_loading.
 */
package yd.enquiry.app;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.widget.Toast;

public abstract class BaseActivity extends ActionBarActivity {
    /**
     * Reset to false by onLoadCompleteWithProgress; nothing in this class sets it to true.
     */
    protected boolean is_loading = false;
    protected ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, so loadDataWithProgress must not run before onCreate.
        pd = new ProgressDialog(this);
    }

    public String str(int str_id) {
        return getString(str_id);
    }

    public void loadDataWithProgress(String msg) {
        pd.setMessage(msg);
        pd.show();
    }

    public void onLoadCompleteWithProgress() {
        pd.dismiss();
        is_loading = false;
    }

    public void toast(int msg_id) {
        Toast.makeText(this, str(msg_id), Toast.LENGTH_SHORT).show();
    }

    public void sLog(String str) {
        Log.v("test", getClass().getSimpleName() + ": " + str);
    }

    public abstract void loadData();

    public abstract void updateView();
}
