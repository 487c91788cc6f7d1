package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;
import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.managers.CategoryListManager;
import com.zalsanix.milan.api.parsers.json.CategoriesJSONParser;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.utils.UrlUtil_Extended;

import java.util.TreeMap;

/**
 * 
 * AsyncTask that loads All Categories for the application.
 * 
 * It only sets the member of the CategoryListManager that holds All
 * Categories.
 * 
 */
public class MilanAllCategoriesLoader extends AsyncTask<Void, String, Void>
{

    private MilanApp _app;

    LoadingDataInterfaces.LoadingDataListener _listener;

    public MilanAllCategoriesLoader(MilanApp app, LoadingDataInterfaces.LoadingDataListener listener)
    {
        _app = app;
        _listener = listener;
    }

    /**
     * The listener may be replaced or set to null at any time, because every callback checks for
     * null.
     */
    public void setListener(LoadingDataInterfaces.LoadingDataListener listener)
    {
        _listener = listener;
    }

    /**
     * Only a running task is cancelled. Once cancelled, AsyncTask calls onCancelled instead of
     * onPostExecute, so neither the manager's tree nor the listener's onPostExecute is updated.
     */
    public void cancelLoading()
    {
        if (this.getStatus() == AsyncTask.Status.RUNNING)
            this.cancel(true);
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        if (_listener != null)
            _listener.onPreExecute();
    }

    /**
     * Written on the background thread and read in onPostExecute. It stays null if loading throws.
     */
    private TreeMap<Integer, Category> tempCategoryTree;

    // load in background
    @Override
    protected Void doInBackground(Void... params)
    {
        try
        {
            // lower the priority of the loading thread
            android.os.Process.setThreadPriority(8);

            String url = UrlUtil_Extended.composeAllCategoriesUrl(_app, true);
            CategoriesJSONParser catJSONParser = new CategoriesJSONParser(url, _app);
            tempCategoryTree = catJSONParser.parseFullTree();

        }
        catch (Exception e)
        {
            Log.e("Load All Categories Error", String.valueOf(e.getMessage()), e);
            // The listener receives the failure text through onProgressUpdate, and onPostExecute
            // still runs afterwards.
            publishProgress("Error Loading Locations Near: " + e.getMessage());
        }
        return null;
    }

    // called after progress update is published (if at least one occured)
    @Override
    protected void onProgressUpdate(String... values)
    {
        super.onProgressUpdate(values);
        if (_listener != null)
            _listener.onProgressUpdate(values[0]);
    }

    // called after loading has finished; stores the loaded tree and
    // notifies the listener
    @Override
    protected void onPostExecute(Void result)
    {
        super.onPostExecute(result);

        // Also runs after a failure, in which case null replaces whatever tree the manager held.
        CategoryListManager.getInstance().setAllCategoryTree(tempCategoryTree);

        if (_listener != null)
            _listener.onPostExecute();
    }

}
