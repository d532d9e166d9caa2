/*
 * Lets the user sign in to a gigapod server, browse its folders in a grid, and save the files of
 * the shown folder into the local database before finishing the host activity with RESULT_OK.
 * Login and folder listing each run as a WorkManager one-time request, and their LiveData state is
 * observed against this fragment's lifecycle. Folder navigation lives in PathTransaction: tapping
 * a grid item pushes its node and the up label pops one. The request's outcome then either commits
 * the step with success or rolls it back with restore. While a step is pending, isWorking blocks
 * any further navigation.
 */
package com.valmelia.messagepod_display_android.ui.gigapod;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkInfo;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.valmelia.messagepod_display_android.R;
import com.valmelia.messagepod_display_android.db.DatabaseHelper;
import com.valmelia.messagepod_display_android.db.gigapod.GigaPodDB;
import com.valmelia.messagepod_display_android.io.ProgressAsyncTask;
import com.valmelia.messagepod_display_android.io.http.gigapod.FolderListWorker;
import com.valmelia.messagepod_display_android.io.http.gigapod.LoginWorker;
import com.valmelia.messagepod_display_android.model.data.gigapod.GetFolderListResult;
import com.valmelia.messagepod_display_android.model.data.gigapod.GigapodFile;
import com.valmelia.messagepod_display_android.storage.Prefs;
import com.valmelia.messagepod_display_android.ui.gigapod.adapter.GigapodFileGridAdapter;
import com.valmelia.messagepod_display_android.util.CommonUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Views are bound in onViewCreated, and initView runs later in onActivityCreated, so the views
 * already exist when the adapter and transaction are built.
 */
public class GigapodFileListFragment extends Fragment {

    private static final String TAG = "GigapodFileListFragment";

    /**
     * These fields are public because GigapodFileListFragment_ViewBinding assigns them directly.
     */
    @BindView(R.id.gigapod_file_list_rcv)
    public RecyclerView rcvGigapod;

    @BindView(R.id.gigapod_file_list_tv_move_to_parent)
    public TextView tvMoveToParent;

    private GigapodFileGridAdapter mAdapter;

    // Stack of folder nodes; the last push/pop can be rolled back when a request fails.
    static class PathTransaction {

        /**
         * Records which operation restore has to undo.
         */
        private final int WORK_PUSH = 0;
        private final int WORK_POP = 1;

        /**
         * LinkedList.push adds at the head, so the head is the deepest folder.
         */
        private LinkedList<String> paths;

        /**
         * Only the latest operation is remembered, so restore can undo one step at most. The
         * default value 0 equals WORK_PUSH.
         */
        private int lastWork;
        /**
         * Keeps the node removed by the last pop, so restore can push it back.
         */
        private String curNode;

        /**
         * True from a push or pop until success or restore is called; callers check it and ignore
         * new navigation while it is set.
         */
        private boolean isWorking;

        public PathTransaction() {
            paths = new LinkedList<>();
        }

        public void success() {
            isWorking = false;
        }

        public boolean isWorking() {
            return isWorking;
        }

        public void push(String path) {
            paths.push(path);
            lastWork = WORK_PUSH;
            isWorking = true;
        }

        public void pop() {
            // LinkedList.pop throws NoSuchElementException on an empty list, and refreshView hides
            // the up label whenever the stack is empty.
            curNode = paths.pop();
            lastWork = WORK_POP;
            isWorking = true;
        }

        /**
         * Undoes the last step. For example, with paths [b, a], push(c) gives [c, b, a] and
         * restore pops c back off; pop() gives [a] and restore pushes b again.
         */
        public void restore() {
            if (lastWork == WORK_PUSH) {
                paths.pop();
            } else {
                paths.push(curNode);
            }
            isWorking = false;
        }

        public boolean isEmpty() {
            return paths.isEmpty();
        }

        /**
         * With paths [c, b, a] the result is "a/b/c". An empty stack gives an empty string, which
         * is the root path.
         */
        public String toPath() {
            // push adds at the head, so the stack is joined from its tail: root folder first.
            return TextUtils.join("/", Lists.reverse(paths));
        }

    }

    private PathTransaction mTransaction;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gigapod_file_list, container, false);
    }

    /**
     * Binds the views first. setHasOptionsMenu makes the fragment receive onCreateOptionsMenu, and
     * the action bar gets an up arrow and the list title.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
        setHasOptionsMenu(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_gigapod_file_list);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
    }

    /**
     * Runs on every resume, so each return to this screen either logs in again with the stored
     * credentials or asks for them.
     */
    @Override
    public void onResume() {
        super.onResume();

        boolean isLoggedIn = Prefs.PREF_GIGAPOD_LOGGED_IN.get();
        if (isLoggedIn) {
            String server = Prefs.PREF_GIGAPOD_SERVER.get();
            String id = Prefs.PREF_GIGAPOD_ID.get();
            String password = Prefs.PREF_GIGAPOD_PASSWORD.get();
            doLogin(server, id, password);
        } else {
            showLoginDialog();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_gigapod_file_list, menu);
    }

    /**
     * Handled items still fall through to super, and its result is returned. action_select saves
     * the current grid and finishes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_logout:
                doLogout();
                break;
            case R.id.action_refresh:
                doRefresh();
                break;
            case R.id.action_select:
                doComplete();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the transaction, the adapter, the grid layout and the up-label handler. It must run
     * after the views are bound.
     */
    private void initView() {
        mTransaction = new PathTransaction();
        mAdapter = new GigapodFileGridAdapter(getActivity());
        mAdapter.setListener(new GigapodFileGridAdapter.OnGigapodFileGridAdapterListener() {
            @Override
            public void onClickItem(GigapodFile item) {
                // Taps are ignored while a request is pending, so only one navigation step is ever
                // open for restore.
                if (!mTransaction.isWorking()) {
                    // The push happens before the request so that getFullPath already includes the
                    // clicked node; if the request fails, doGetFolderList rolls it back.
                    mTransaction.push(item.node);
                    doGetFolderList(Prefs.PREF_GIGAPOD_SERVER.get(), getFullPath(), "+datetime");
                }
            }
        });
        rcvGigapod.setAdapter(mAdapter);

        // The span count follows the current rotation: 4 columns at 0 or 180 degrees, 7 otherwise.
        // onConfigurationChanged uses the same counts.
        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            rcvGigapod.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        } else {
            rcvGigapod.setLayoutManager(new GridLayoutManager(getActivity(), 7));
        }

        tvMoveToParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mTransaction.isWorking()) {
                    // After popping to an empty stack, the root is shown without a network
                    // request, so the step is committed at once with success.
                    mTransaction.pop();
                    if (mTransaction.isEmpty()) {
                        refreshView(null);
                        mAdapter.init();
                        mTransaction.success();
                    } else {
                        doGetFolderList(Prefs.PREF_GIGAPOD_SERVER.get(), getFullPath(), "+datetime");
                    }
                }
            }
        });
    }

    /**
     * At the root, it resets the adapter through init and hides the up label. A null title
     * restores the default list title.
     */
    private void refreshView(String title) {
        if (mTransaction.isEmpty()) {
            mAdapter.init();
            tvMoveToParent.setVisibility(View.GONE);
        } else {
            tvMoveToParent.setVisibility(View.VISIBLE);
        }

        if (title != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        } else {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_gigapod_file_list);
        }
    }

    private String getFullPath() {
        return mTransaction.toPath();
    }

    /**
     * The dialog is pre-filled from the stored preferences and cannot be cancelled by tapping
     * outside it, so it closes only through OK, which retries the login, or Cancel, which finishes
     * the activity with RESULT_CANCELED.
     */
    private void showLoginDialog() {
        View view = View.inflate(getActivity(), R.layout.layout_gigapod_login, null);
        final EditText etDomain = view.findViewById(R.id.login_et_domain);
        final EditText etUserId = view.findViewById(R.id.login_et_user_id);
        final EditText etPassword = view.findViewById(R.id.login_et_password);
        etDomain.setText(Prefs.PREF_GIGAPOD_SERVER.get());
        etUserId.setText(Prefs.PREF_GIGAPOD_ID.get());
        etPassword.setText(Prefs.PREF_GIGAPOD_PASSWORD.get());
        new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setTitle(R.string.gigapod_login_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String server = etDomain.getText().toString();
                        String id = etUserId.getText().toString();
                        String password = etPassword.getText().toString();
                        doLogin(server, id, password);
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getActivity().setResult(Activity.RESULT_CANCELED);
                        getActivity().finish();
                    }
                }).show();
    }

    /**
     * Credentials go to LoginWorker as input Data together with the current language. They are
     * written to preferences only when the work SUCCEEDED, so a failed attempt never overwrites
     * the stored ones.
     */
    private void doLogin(final String server, final String id, final String password) {
        OneTimeWorkRequest request = new OneTimeWorkRequest
                .Builder(LoginWorker.class)
                .setInputData(new Data.Builder().putString("server", server)
                        .putString("lang", CommonUtil.getLang())
                        .putString("id", id)
                        .putString("password", password)
                        .build())
                .build();

        // The observer is registered before enqueue and is bound to this fragment's lifecycle.
        // States other than SUCCEEDED and FAILED, such as ENQUEUED or RUNNING, are ignored.
        WorkManager.getInstance().getWorkInfoByIdLiveData(request.getId()).observe(this, new Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo status) {
                switch (status.getState()) {
                    case SUCCEEDED:
                        Prefs.PREF_GIGAPOD_SERVER.set(server);
                        Prefs.PREF_GIGAPOD_ID.set(id);
                        Prefs.PREF_GIGAPOD_PASSWORD.set(password);
                        Prefs.PREF_GIGAPOD_LOGGED_IN.set(true);
                        Log.d(TAG, "doLogin: success");
                        refreshView(null);
                        break;
                    // A failure shows a toast and opens the login dialog again, which loops until
                    // a login succeeds or the user cancels.
                    case FAILED:
                        Toast.makeText(getActivity(), getString(R.string.err_auth), Toast.LENGTH_SHORT).show();
                        showLoginDialog();
                        Log.e(TAG, "doLogin: failed");
                        break;
                }
            }
        });
        WorkManager.getInstance().enqueue(request);
    }

    /**
     * Re-requests the current path without a push or pop.
     */
    private void doRefresh() {
        doGetFolderList(Prefs.PREF_GIGAPOD_SERVER.get(), getFullPath(), "+datetime");
    }

    /**
     * Clears the stored gigapod rows off the main thread. The logged-out flag and the login dialog
     * are handled in onPostExecute, on the main thread.
     */
    private void doLogout() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                DatabaseHelper.getDatabase().gigaPodDao().deleteAll();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                Prefs.PREF_GIGAPOD_LOGGED_IN.set(false);
                showLoginDialog();
                super.onPostExecute(aVoid);
            }
        }.execute();
    }

    private void doComplete() {
        List<GigapodFile> files = mAdapter.getDataList();
        storeFileDataAndFinish(files);
    }

    /**
     * Keeps only non-folder entries. For example, a grid of 2 folders and 3 files stores 3 rows.
     * The activity then finishes with RESULT_OK.
     */
    private void storeFileDataAndFinish(final List<GigapodFile> files) {
        new ProgressAsyncTask<Void, Void, Void>((AppCompatActivity) getActivity(), false) {
            @Override
            protected Void doInBackground(Void... voids) {
                List<GigaPodDB> gigaPodDBS = new ArrayList<>();
                for (GigapodFile gigapodFile : files) {
                    if (!gigapodFile.isFolder()) {
                        gigaPodDBS.add(GigaPodDB.from(gigapodFile));
                    }
                }
                // All old rows are deleted before the insert, so the table holds only the files
                // from the last selection.
                DatabaseHelper.getDatabase().gigaPodDao().deleteAll();
                DatabaseHelper.getDatabase().gigaPodDao().bulkInsert(new ArrayList<>(gigaPodDBS));
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
                super.onPostExecute(aVoid);
            }

            @Override
            protected int getProgressMessageResId() {
                return R.string.gigapod_file_loading;
            }
        }.execute();
    }

    /**
     * Lists the folder at node through FolderListWorker. The outcome ends the pending
     * PathTransaction step: success on SUCCEEDED, restore on FAILED.
     */
    private void doGetFolderList(final String server, String node, String sort) {
        OneTimeWorkRequest request = new OneTimeWorkRequest
                .Builder(FolderListWorker.class)
                .setInputData(new Data.Builder().putString("server", server)
                        .putString("node", node)
                        .putString("sort", sort)
                        .build())
                .build();

        WorkManager.getInstance().getWorkInfoByIdLiveData(request.getId()).observe(this, new Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo status) {
                switch (status.getState()) {
                    case SUCCEEDED:
                        // The worker returns the listing as a JSON string under "result", which
                        // Gson maps onto GetFolderListResult.
                        String json = status.getOutputData().getString("result");
                        GetFolderListResult result = new Gson().fromJson(json, GetFolderListResult.class);
                        String name = result.name;
                        List<GigapodFile> gigapodFiles = result.folders;
                        // Files are appended to the folder list itself, so folders come first in
                        // the grid, followed by files.
                        gigapodFiles.addAll(result.files);

                        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(name);
                        mAdapter.setDataList(gigapodFiles);
                        // Commits the navigation step and clears isWorking, so taps are accepted
                        // again.
                        mTransaction.success();

                        refreshView(name);
                        Log.d(TAG, "doGetFolderList: success");
                        break;
                    case FAILED:
                        // Undoes the pending push or pop, so the stack again matches the folder
                        // still shown.
                        mTransaction.restore();
                        Log.e(TAG, "doGetFolderList: failed");
                        break;
                }
            }
        });
        WorkManager.getInstance().enqueue(request);
    }

    /**
     * Applies the same span counts as initView: 4 in portrait, 7 in landscape. Any other
     * orientation keeps the current count.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged: ");
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                ((GridLayoutManager) rcvGigapod.getLayoutManager()).setSpanCount(4);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                ((GridLayoutManager) rcvGigapod.getLayoutManager()).setSpanCount(7);
                break;
            default:
                break;
        }
    }
}
