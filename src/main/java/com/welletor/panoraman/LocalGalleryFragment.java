/*
 * Lists the panoramas stored as folders on device storage and lets the user open, edit, delete,
 * export, upload and share them. LoadTask scans the storage folders off the UI thread and replaces
 * the contents of PanoramaAdapter. Adapter positions are the shared index that the click, touch,
 * action-mode, context-menu and activity-result handlers all act on. The static selectedPosition
 * carries the row chosen by its share button through the context menu, the upload prompts and the
 * export result. Links returned by uploads are kept per folder as a serialized map in url.txt, and
 * exported flat images are found through a similar map in link.txt. Between onResume and onPause
 * the gyroscope listener shifts the static preview offsets of PartialImageView.
 */
package com.welletor.panoraman;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qj.ipai.camera.R;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class LocalGalleryFragment extends Fragment {
    /**
     * Read and cleared in onResume. When it is set, the first folder of the preferred storage
     * root, after sorting, is opened in ImageDetailActivity instead of reloading the list.
     */
    public static boolean reloadOnResume = false;
    /**
     * Shared by every instance. Each resume that sees it set refreshes the list. It is cleared
     * only by an instance whose pendingReloads has already dropped to zero or below.
     */
    public static boolean reloadPending = false;
    /**
     * Counts the instances created in the process. Each onCreate takes the current count as its
     * fragmentId and then sets pendingReloads to the new count, so the third instance gets id 2
     * and 3 pending reloads.
     */
    private static int fragmentCounter = 0;
    /**
     * Gives each adapter a number that appears only in the getPanorama log line.
     */
    private static int adapterCounter = 0;
    /**
     * Request code for EditInfoActivity. An OK or first-user result with this code or
     * detailRequestCode triggers a full list refresh in onActivityResult.
     */
    final private int editRequestCode = 14;
    final private int detailRequestCode = 15;
    /**
     * Counts down once per resume while reloadPending is set. Starting from 1, the first resume
     * decrements it to 0 and reloads. The second sees 0, clears the flag, decrements to -1 and
     * still reloads.
     */
    private int pendingReloads = 0;
    private int fragmentId = 0;
    private int uploadType;
    /**
     * True from LoadTask.onPreExecute until its onPostExecute. Every refresh trigger checks it so
     * that only one load runs at a time.
     */
    private boolean loading;
    /**
     * True while the action mode is shown. Clicks and long clicks then toggle row selection
     * instead of opening detail or starting a new action mode.
     */
    private boolean selectionMode;
    /**
     * Set by setUserVisibleHint when the fragment becomes visible before its view exists.
     * onCreateView then consumes it to schedule the first refresh.
     */
    private boolean refreshOnCreate;
    /**
     * Set in onCreate so that the first visibility with a view in place triggers exactly one
     * delayed refresh.
     */
    private boolean initialRefreshPending;
    /**
     * Decides the storage root only in the onResume reload path, where it is re-read from
     * preferences before use.
     */
    private boolean useExternalSdCard;
    /**
     * Re-read on every resume. An upload is sent as non-public only when this is true and the user
     * is signed in.
     */
    private boolean privateUploads;
    /**
     * Static, so one value serves all instances. It holds the adapter position of the row whose
     * share button was pressed, and the context menu, upload prompts and export result all index
     * the adapter with it.
     */
    public static int selectedPosition = -1;

    private SensorManager sensorManager;
    private Sensor gyroscope;
    private SimpleDateFormat dateFormat;
    /**
     * Adapter positions selected in the action mode, kept in the order they were picked. Elements
     * are Integer objects, so remove(Object) drops a position by value rather than by index.
     */
    private ArrayList<Integer> selectedItems;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private ActionMode actionMode;
    private PanoramaAdapter adapter;
    /**
     * Routes taps on a row's image. In selection mode both click and long click toggle the row;
     * otherwise a click opens the detail screen and a long click starts selection.
     */
    private ItemClickListener itemListener = new ItemClickListener() {
        public void onItemClick(View view, int position) {
            // Boxing matters here: with an Integer, remove(pos) removes the matching value, while
            // an int would remove by index.
            Integer pos = new Integer(position);
            if (selectionMode) {
                if (selectedItems.contains(pos)) {
                    selectedItems.remove(pos);
                    actionMode.setTitle(Integer.toString(selectedItems.size()) + " selected");
                    // Deselecting the last row ends the action mode, so an empty selection never
                    // stays on screen.
                    if (selectedItems.size() == 0) {
                        actionMode.finish();
                        selectionMode = false;
                    }
                } else {
                    selectedItems.add(pos);
                    actionMode.setTitle(Integer.toString(selectedItems.size()) + " selected");
                }
                // Rebinding the row lets onBindViewHolder update its selected highlight from
                // selectedItems.
                adapter.notifyItemChanged(pos.intValue());
            } else {
                // Opens the detail view for this local, unlinked panorama, passing the
                // LocalPanorama object itself as an extra.
                Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
                intent.putExtra("is_local", true);
                intent.putExtra("is_linked", false);
                intent.putExtra("panorama_item", adapter.getPanorama(position));
                intent.putExtra("show_user_picture", false);
                startActivity(intent);
            }
        }

        // Same toggle as a click while selecting; outside selection mode the pressed row becomes
        // the first selected item.
        public void onItemLongClick(View view, int position) {
            Integer pos = new Integer(position);
            if (selectionMode) {
                if (selectedItems.contains(pos)) {
                    selectedItems.remove(pos);
                    actionMode.setTitle(Integer.toString(selectedItems.size()) + " selected");
                    if (selectedItems.size() == 0) {
                        actionMode.finish();
                        selectionMode = false;
                    }
                } else {
                    selectedItems.add(pos);
                    actionMode.setTitle(Integer.toString(selectedItems.size()) + " selected");
                }

                adapter.notifyItemChanged(pos.intValue());
            } else {
                selectedItems.add(pos);
                adapter.notifyItemChanged(position);
                selectionMode = true;
                // startSupportActionMode calls onCreateActionMode, which inflates the delete menu,
                // and returns the mode whose title shows the count.
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
                actionMode.setTitle(Integer.toString(selectedItems.size()) + " selected");
            }
        }
    };

    /**
     * Zero until the first gyroscope event arrives. That event only records the time, and every
     * later event adds to the offsets.
     */
    private long firstSensorTime = 0;
    // The gyroscope pans the panorama previews
    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            if (firstSensorTime == 0) {
                firstSensorTime = System.currentTimeMillis();
            } else {
                // Gyroscope values are rotation rates in radians per second about the device x and
                // y axes. The axes are swapped so that tilting pans the preview.
                float headingChangeX = sensorEvent.values[0];
                float headingChangeY = -sensorEvent.values[1];

                // Each event adds a scaled rate with no time factor, so the pan speed grows with
                // the event rate. A y rate of 0.35 changes offsetX by -0.35/175 = -0.002 per
                // event.
                PartialImageView.offsetX = headingChangeY / 175f + PartialImageView.offsetX;
                PartialImageView.offsetY = -headingChangeX / 150f + PartialImageView.offsetY;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode that nothing in its menu changed.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The guard skips the work when a delete or last deselect has already reset selection
            // mode before finishing.
            if (selectionMode) {
                selectionMode = false;
                // The copy is needed because the list is cleared first. The following rebinds then
                // read an empty selection and draw every row unselected.
                ArrayList<Integer> itemsToClear = (ArrayList<Integer>) selectedItems.clone();
                selectedItems.clear();
                for (Integer selectedItem : itemsToClear) {
                    adapter.notifyItemChanged(selectedItem);
                }
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_content, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            boolean result = false;

            switch (item.getItemId()) {
                case R.id.content_delete:
                    new android.support.v7.app.AlertDialog.Builder(getActivity())
                            .setTitle(R.string.delete_panorama)
                            .setMessage(R.string.are_you_sure)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Sorting ascending and then walking from the highest position
                                    // down means each removal shifts only rows that are already
                                    // handled. For [2, 5], row 5 goes first; removing 2 first
                                    // would turn 5 into 4.
                                    Collections.sort(selectedItems);

                                    String[] folderPaths = new String[selectedItems.size()];
                                    for (int i = selectedItems.size() - 1, pos = 0; i >= 0; i--, pos++) {
                                        int position = selectedItems.get(i);
                                        LocalPanorama localPano = adapter.removePanorama(position);
                                        adapter.notifyItemRemoved(position);
                                        // folderPaths is filled in reverse position order, so its
                                        // last slot holds the lowest position's folder.
                                        folderPaths[pos] = localPano.getFolderPath();
                                    }

                                    selectionMode = false;
                                    selectedItems.clear();
                                    // The flag is cleared before finish, so onDestroyActionMode
                                    // skips its own clearing and rebinds.
                                    mode.finish();

                                    // Each bound row captured its position in its listeners and
                                    // button tags. Rebinding the visible range after the removals
                                    // refreshes those stale positions.
                                    int first = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                                    int last = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                                    adapter.notifyItemRangeChanged(first, last - first + 1);

                                    // The folders are deleted on a background pool only after
                                    // their rows are already gone from the list.
                                    new DeleteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, folderPaths);
                                }
                            })
                            .setNegativeButton(R.string.no, null).create().show();
                    result = true;
                    break;
                default:
                    break;
            }

            return result;
        }
    };

    /**
     * Gives the row buttons pressed feedback by dimming them on down and restoring them on up or
     * cancel. On up it dispatches the button's action. It consumes down, up and cancel, and
     * returns false for any other action.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View view, MotionEvent motionEvent) {
            boolean result = true;
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    view.setAlpha(0.5f);
                    break;
                case MotionEvent.ACTION_UP:
                    view.setAlpha(1);

                    // onTouch already runs on the UI thread, and runOnUiThread then runs the
                    // action at once. The tag is the Integer position set in onBindViewHolder.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            itemActionListener.onItemAction(view, view.getId(), (int) view.getTag());
                        }
                    });
                    Log.e("rmh", "mOnClickListenerAction2:" + selectedPosition);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    view.setAlpha(1);
                    break;
                default:
                    result = false;
                    break;
            }

            return result;
        }
    };

    /**
     * Dispatches on the id of the touched button with the row position taken from its tag.
     */
    private ItemActionListener itemActionListener = new ItemActionListener() {
        @Override
        public void onItemAction(View view, int viewId, final int selectedItem) {
            Intent intent;
            switch (view.getId()) {
                case R.id.imageButtonShareLocalGalleryItem:
                    Log.e("rmh", "mOnClickListenerAction1:" + selectedPosition + " $$" + view.getTag());
                    // The position is stored before the menu opens, because onCreateContextMenu
                    // and onContextItemSelected read it.
                    selectedPosition = selectedItem;
                    // the context menu is attached to the button only while it is shown
                    registerForContextMenu(view);
                    // Showing the menu calls onCreateContextMenu, which decides from the saved
                    // link which items remain.
                    view.showContextMenu();
                    unregisterForContextMenu(view);
                    Log.e("rmh", "mOnClickListenerAction2:" + selectedPosition);
                    break;

                // The result comes back as request 14, and a positive result triggers a refresh.
                case R.id.imageButtonEditLocalGalleryItem:
                    intent = new Intent(getActivity(), EditInfoActivity.class);
                    intent.putExtra("is_local", true);
                    intent.putExtra("panorama_item", adapter.getPanorama(selectedItem));
                    startActivityForResult(intent, editRequestCode);
                    break;

                case R.id.imageButtonDeleteLocalGalleryItem:
                    new android.support.v7.app.AlertDialog.Builder(getActivity())
                            .setTitle(R.string.delete_panorama)
                            .setMessage(R.string.are_you_sure)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    String[] folderPaths = new String[1];
                                    // A single delete removes the row directly; selectedItems
                                    // drops it and moves the positions below it up by one.
                                    selectedItems.remove(Integer.valueOf(selectedItem));
                                    for (int i = 0; i < selectedItems.size(); i++) {
                                        if (selectedItems.get(i) > selectedItem) {
                                            selectedItems.set(i, selectedItems.get(i) - 1);
                                        }
                                    }
                                    // This takes the panorama out of the adapter's list directly,
                                    // with the same effect as removePanorama.
                                    LocalPanorama localPano = adapter.panoramas.remove(selectedItem);
                                    adapter.notifyItemRemoved(selectedItem);
                                    folderPaths[0] = localPano.getFolderPath();

                                    // As in the multi-delete, the visible rows are rebound so that
                                    // their captured positions match the shortened list.
                                    int first = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                                    int last = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                                    adapter.notifyItemRangeChanged(first, last - first + 1);

                                    new DeleteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, folderPaths);
                                }
                            })
                            .setNegativeButton(R.string.no, null).create().show();
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("rmh", "local oncreate");
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        // Uses the default locale, so the month abbreviation follows the device language.
        dateFormat = new SimpleDateFormat("HH:mm dd-MMM-yyyy");
        initialRefreshPending = true;

        SharedPreferences sharedPref = getActivity().getSharedPreferences("DMDPref", Context.MODE_PRIVATE);
        useExternalSdCard = sharedPref.getBoolean("UseExternalSdCard", false);

        // Takes the id before the counter is incremented, so ids start at 0 while pendingReloads
        // equals the new count.
        fragmentId = fragmentCounter;
        fragmentCounter++;
        pendingReloads = fragmentCounter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        Log.e("rmh", "local oncreate view");
        View view = inflater.inflate(R.layout.local_gallery_fragment, container, false);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayoutLocalGallery);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewLocalGallery);

        selectedItems = new ArrayList<>();
        adapter = new PanoramaAdapter(getActivity());
        // Thumbnails span the screen width. On a 1080-pixel-wide screen, setPanoWidth makes each
        // frame 1080 by 432.
        adapter.setThumbWidth(getActivity().getResources().getDisplayMetrics().widthPixels);
        recyclerView.setAdapter(adapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The loading guard keeps two LoadTasks from running at once. The swipe stays
                // disabled until onPostExecute, or a refused storage permission, re-enables it.
                if (!loading) {
                    swipeRefresh.setEnabled(false);
                    refreshList();
                }
            }
        });

        // Runs the first refresh that was requested while the view did not yet exist.
        if (refreshOnCreate) {
            refreshOnCreate = false;

            // The 300 ms delay lets the new view settle first. The runnable re-checks loading
            // because a load may have started in the meantime.
            swipeRefresh.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!loading) {
                        swipeRefresh.setRefreshing(true);
                        swipeRefresh.setEnabled(false);
                        refreshList();
                    }
                }
            }, 300);
        }

        return view;
    }

    /**
     * Tests only for a fixed mount path. Its absence makes the onResume reload fall back to the
     * default external storage folder.
     */
    private boolean hasExternalSdCard() {
        File file = new File("/storage/extSdCard/");
        return file.exists();
    }

    /**
     * From Android M on, both storage permissions must be granted at run time. If either is
     * missing, the load waits for onRequestPermissionsResult with request code 3. On older
     * versions the load starts at once.
     */
    public void refreshList() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
            } else {
                new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.e("rmh", "onRequestPermissionsResult local");
        switch (requestCode) {
            case 3: {
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // The load disabled the swipe and set the spinner; both are given back here.
                    swipeRefresh.setRefreshing(false);
                    swipeRefresh.setEnabled(true);
                    showToast("To view local gallery, we need access to the storage!");
                }
            }
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("rmh", "akal: " + requestCode);
        String filePath;
        switch (requestCode) {
            case editRequestCode:
            case detailRequestCode:
                // RESULT_FIRST_USER is accepted along with RESULT_OK.
                if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_FIRST_USER) {
                    Log.e("rmh", "details refreshing");
                    // The spinner and the disabled swipe stay on until LoadTask.onPostExecute
                    // resets them.
                    swipeRefresh.setRefreshing(true);
                    swipeRefresh.setEnabled(false);

                    refreshList();
                }
                break;
            // This is the result of the ExportActivity started for request 17 by the flat share
            // item; a cancelled export shows and shares nothing. selectedPosition must still point
            // at the same item, or the wrong folder is searched.
            case 17:
                Log.e("rmh", "onActivityResult:" + selectedPosition);
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(getActivity(), R.string.equi_exported_msg, Toast.LENGTH_SHORT).show();
                    // findExportedFile returns null when link.txt has no entry for this folder or
                    // its image file is missing. In that case nothing is shared, though the toast
                    // has already been shown.
                    filePath = findExportedFile(adapter.getPanorama(selectedPosition).getFolderPath());
                    if (filePath != null) {
                        shareImage(filePath);
                    }
                }
                break;
        }
    }

    /**
     * Shows a short toast in the fragment's activity.
     */
    private void showToast(String msg){
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Finds the uploaded link of the row in selectedPosition. It reads the serialized map in
     * url.txt, keyed by the folder path with a trailing slash. It returns null when the file is
     * missing, cannot be read or has no entry for the folder.
     */
    private String getPanoramaLink() {
        Log.e("rmh", "getPanoramaLink:" + selectedPosition);
        String localKey = adapter.getPanorama(selectedPosition).getFolderPath();
        File file = new File(localKey + "/url.txt");
        String link = null;

        if (file.exists()) {
            LinkedHashMap<String, String> linkMap = null;
            FileInputStream fis = null;
            ObjectInputStream ois = null;

            try {
                fis = new FileInputStream(file);
                // The restricted stream accepts only maps of strings, so any other content in the
                // file fails the read.
                ois = openLinkMapStream(fis);
                linkMap = (LinkedHashMap<String, String>) ois.readObject();
                ois.close();
                fis.close();
            } catch (Exception e) {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e1) {
                }
            }
            if (linkMap != null) {
                // This key form matches what UploadTask writes, so /x/Pano1 is looked up as
                // /x/Pano1/.
                if (!localKey.endsWith("/")) {
                    localKey += "/";
                }
                link = linkMap.get(localKey);
            }
        }
        return link;
    }

    /**
     * Signed in, share and copy are offered only when a saved link exists; signed out they stay,
     * so that without a link they lead to the anonymous upload prompt. onContextItemSelected
     * still re-reads the link in case it is gone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getActivity().getMenuInflater();
        // Clearing first guarantees that only the items of context_menu_detail_local are offered.
        menu.clear();
        inflater.inflate(R.menu.context_menu_detail_local, menu);
        // The link is read once to decide which items to remove. Without a link, signed-in users
        // lose share and copy, while signed-out users keep them.
        String link = getPanoramaLink();
        if (link == null && AppSettings.signedIn) {
            menu.removeItem(R.id.context_menu_detail_local_share);
            menu.removeItem(R.id.context_menu_detail_local_copy_url);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Log.e("rmh", "onContextItemSelected:" + selectedPosition);

        LocalPanorama localPano = adapter.getPanorama(selectedPosition);
        String link;

        switch (item.getItemId()) {
            // With a saved link the URL is shared directly. Without one, a signed-in user uploads
            // at once with type 1, so the new link is shared afterwards. A signed-out user is
            // asked first.
            case R.id.context_menu_detail_local_share:
                link = getPanoramaLink();
                if (link != null) {
                    HashMap<String, String> tParams = new HashMap<>();
                    tParams.put("target", "android");
                    tParams.put("is_uploaded", "true");
                    shareUrl(link);
                } else {
                    if (AppSettings.signedIn) {
                        HashMap<String, String> tParams = new HashMap<>();
                        tParams.put("target", "android");
                        tParams.put("is_uploaded", "false");
                        new UploadTask(1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, localPano);
                    } else {
                        promptUpload(1);
                    }
                }
                return true;

            // Type 2 means that after a successful upload the new link is copied to the clipboard
            // instead of shared.
            case R.id.context_menu_detail_local_copy_url:
                link = getPanoramaLink();
                if (link != null) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("label", link);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getActivity(), R.string.the_url_is_copied_to_your_clipboard, Toast.LENGTH_SHORT).show();
                } else {
                    if (AppSettings.signedIn) {
                        new UploadTask(2).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, localPano);
                    } else {
                        promptUpload(2);
                    }
                }
                return true;

            // A signed-in user with an existing link is asked whether to upload again, and a
            // signed-in user without one uploads straight away. A signed-out user is sent to the
            // account screen with request 16.
            case R.id.context_menu_detail_local_upload:
                link = getPanoramaLink();
                if (AppSettings.signedIn) {
                    if (link != null) {
                        promptReupload(link, 2);
                    } else {
                        new UploadTask(2).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, localPano);
                    }
                } else {
                    HashMap<String, String> tParams = new HashMap<>();
                    tParams.put("answer", "login");

                    Intent intent = new Intent(getActivity(), AccountActivity.class);
                    intent.putExtra("started_for_result", true);
                    startActivityForResult(intent, 16);
                }
                return true;

            // Where ExportSupport reports support, the photo and video exporter opens. Otherwise
            // the flat exporter runs unless an exported image already exists for this folder.
            case R.id.context_menu_detail_local_export:
                if (ExportSupport.isSupported()) {
                    Log.e("rmh", "path:" + localPano.getFolderPath());
                    Intent intent = new Intent(getActivity(), ExportPhotoVideoActivity.class);
                    intent.putExtra("pano_path", localPano.getFolderPath());
                    startActivity(intent);
                } else {
                    String filePath = findExportedFile(localPano.getFolderPath());
                    if (filePath != null) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.export_exists_msg), Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(getActivity(), ExportActivity.class);
                        intent.putExtra("extra_path", localPano.getFolderPath());
                        intent.putExtra("extra_name", localPano.getFolderName());
                        startActivity(intent);
                    }
                }
                return true;

            // An existing flat export is shared at once. Otherwise ExportActivity runs with
            // request 17, and onActivityResult shares the file it produced.
            case R.id.context_menu_detail_local_share_flat:
                String filePath = findExportedFile(localPano.getFolderPath());
                if (filePath != null) {
                    shareImage(filePath);
                } else {
                    Intent intent = new Intent(getActivity(), ExportActivity.class);
                    intent.putExtra("extra_path", localPano.getFolderPath());
                    intent.putExtra("extra_name", localPano.getFolderName());
                    startActivityForResult(intent, 17);
                }
                return true;

            default:
                return true;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (getView() != null) {
                if (initialRefreshPending) {
                    initialRefreshPending = false;
                    swipeRefresh.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!loading) {
                                swipeRefresh.setRefreshing(true);
                                swipeRefresh.setEnabled(false);
                                refreshList();
                            }
                        }
                    }, 300);
                }
            } else {
                refreshOnCreate = true;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        sensorManager.unregisterListener(sensorListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        loadPrivacySetting();

        sensorManager.registerListener(sensorListener, gyroscope, SensorManager.SENSOR_DELAY_FASTEST);

        Log.e("rmh", "nresume: " + reloadOnResume + "%" + reloadPending + " id:" + fragmentId);

        if (reloadOnResume) {
            reloadOnResume = false;

            SharedPreferences sharedPref = getActivity().getSharedPreferences("DMDPref", Context.MODE_PRIVATE);
            useExternalSdCard = sharedPref.getBoolean("UseExternalSdCard", false);

            String filePath;
            // The SD card folder is used only when the preference asks for it and the fixed mount
            // path exists.
            if (useExternalSdCard && hasExternalSdCard()) {
                filePath = "/storage/extSdCard/Android/data/" + getActivity().getPackageName() + "/Panoramas/";
            } else {
                filePath = Environment.getExternalStorageDirectory() + "/.DMD_Pano/";
            }

            // Only visible subfolders count as panoramas; names starting with a dot are skipped.
            File[] folders = new File(filePath).listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory() && !pathname.getName().startsWith(".");
                }
            });

            // listFiles returns null when the root does not exist or cannot be listed, and then
            // nothing is opened.
            if (folders != null) {
                ArrayList<LocalPanorama> panoramas = new ArrayList<>();
                LocalPanorama panorama;

                for (int i = 0; i < folders.length; i++) {
                    panorama = new LocalPanorama(folders[i].getName(), folders[i].getPath());
                    panoramas.add(panorama);
                }
                // The order comes from LocalPanorama's own comparison, and the first entry after
                // sorting is the one opened.
                Collections.sort(panoramas);

                // The static flag on the detail activity is raised before it starts.
                ImageDetailActivity.sReloadPending = true;
                Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
                intent.putExtra("is_local", true);
                intent.putExtra("is_linked", false);
                intent.putExtra("show_user_picture", false);
                intent.putExtra("panorama_item", panoramas.get(0));
                startActivity(intent);
            }
        }

        // See pendingReloads for how many resumes reload before the shared flag is cleared.
        if (reloadPending) {
            if (pendingReloads <= 0) {
                reloadPending = false;
            }
            pendingReloads--;

            swipeRefresh.setRefreshing(true);
            swipeRefresh.setEnabled(false);

            refreshList();
        }
    }

    /**
     * Asks a signed-out user how to get a link. The positive button uploads anonymously with the
     * given type, the neutral button opens the account screen with request 16, and the negative
     * button only closes the dialog.
     */
    private void promptUpload(final int type) {
        final HashMap<String, String> tParams = new HashMap<>();

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        tParams.put("answer", "upload");
                        dialog.dismiss();

                        // The panorama uploaded is the one at selectedPosition when the button is
                        // pressed, not when the dialog opened.
                        uploadType = type;
                        UploadTask ut = new UploadTask(type);
                        Log.e("rmh", "promptPanoramaUpload:" + selectedPosition);
                        ut.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adapter.getPanorama(selectedPosition));

                        break;

                    case DialogInterface.BUTTON_NEUTRAL:
                        tParams.put("answer", "login");
                        dialog.dismiss();

                        Intent intent = new Intent(getActivity(), AccountActivity.class);
                        intent.putExtra("started_for_result", true);
                        startActivityForResult(intent, 16);

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        tParams.put("answer", "cancel");
                        dialog.dismiss();

                        break;
                }
            }
        };

        new AlertDialog
                .Builder(getActivity())
                .setMessage(R.string.sharing_a_link_to_an_interactive_panorama_requires_uploading_it_to_welletor)
                .setPositiveButton(R.string.anonymous_upload, listener)
                .setNeutralButton(R.string.sign_in_sign_up, listener)
                .setNegativeButton(R.string.cancel, listener)
                .show();
    }

    /**
     * Offered to a signed-in user whose panorama already has a link. The positive button uploads
     * again and then copies the new link, the neutral button copies the existing URL, and the
     * negative button closes the dialog.
     */
    private void promptReupload(final String url, final int type) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_NEUTRAL:
                        dialog.dismiss();

                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("label", url);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(getActivity(), R.string.the_url_is_copied_to_your_clipboard, Toast.LENGTH_SHORT).show();

                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();

                        uploadType = type;
                        UploadTask ut = new UploadTask(type);
                        Log.e("rmh", "promptPanoramaReupload:" + selectedPosition);
                        ut.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adapter.getPanorama(selectedPosition));
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();

                        break;
                }
            }
        };

        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.this_panorama_is_already_uploaded)
                .setPositiveButton(R.string.re_upload, listener)
                .setNeutralButton(R.string.copy_url, listener)
                .setNegativeButton(R.string.cancel, listener)
                .show();
    }

    /**
     * Looks up the exported flat image of a folder in the serialized map in link.txt, keyed by the
     * folder path plus one slash. It returns the path only if the file still exists, and null on a
     * missing entry, a missing file or any read failure.
     */
    private String findExportedFile(String folderPath) {
        File file = new File(folderPath + "/link.txt");
        String jpegPath = null;

        if (file.exists()) {
            LinkedHashMap<String, String> linkMap;
            FileInputStream fis = null;
            ObjectInputStream ois;
            try {
                fis = new FileInputStream(file);
                ois = openLinkMapStream(fis);
                linkMap = (LinkedHashMap<String, String>) ois.readObject();
                ois.close();
                fis.close();

                if (linkMap != null) {
                    String key = folderPath + "/";
                    String value = linkMap.get(key);
                    if (value != null) {
                        File jpegFile = new File(value);
                        if (jpegFile.exists()) {
                            jpegPath = value;
                        }
                    }
                }
            } catch (Exception e) {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e1) {
                }
            }
        }

        return jpegPath;
    }

    /**
     * Wraps the input in an ObjectInputStream that resolves only LinkedHashMap, HashMap and String
     * and refuses proxy classes. Any other class in the data raises InvalidClassException, which
     * both callers catch and treat as no entry. HashMap must be allowed because a serialized
     * LinkedHashMap also describes its superclass.
     */
    private static ObjectInputStream openLinkMapStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                if (!name.equals(LinkedHashMap.class.getName())
                        && !name.equals(HashMap.class.getName())
                        && !name.equals(String.class.getName())) {
                    throw new InvalidClassException(name, "Unexpected class in link map");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("Unexpected proxy class in link map");
            }
        };
    }

    /**
     * Shares the JPEG through a chooser, passing it as a file Uri.
     */
    private void shareImage(String imagePath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_image_msg)));
    }

    /**
     * Shares the link as plain text through a chooser.
     */
    private void shareUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_url_msg)));
    }

    /**
     * The preference defaults to public uploads when it has never been set.
     */
    private void loadPrivacySetting() {
        //region loading privacy setting
        SharedPreferences sharedPref = getActivity().getSharedPreferences("DMDPref", Context.MODE_PRIVATE);
        privateUploads = sharedPref.getBoolean("UploadedPanosPrivate", false);
        //endregion
    }

    /**
     * Overwrites the file with this map alone, so url.txt holds only the latest link. Write
     * failures are ignored, and the link is then simply not found later.
     */
    private void saveLinkMap(LinkedHashMap<String, String> linkMap, String filePath) {
        File file = new File(filePath);

        FileOutputStream fos;
        ObjectOutputStream oos;

        try {
            fos = new FileOutputStream(file, false);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(linkMap);
            oos.flush();

            oos.close();
            fos.close();
        } catch (Exception e) {
        }
    }

    /**
     * Receives taps on a row's image together with the adapter position captured at bind time.
     */
    private interface ItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    /**
     * Receives row button actions; the item is the position stored in the button's tag.
     */
    private interface ItemActionListener {
        void onItemAction(View view, int viewId, int item);
    }

    /**
     * Holds the views of one gallery row so that binding avoids repeated lookups.
     */
    private class PanoramaViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout itemRoot;
        FrameLayout panoFrame;
        PartialImageView panoView;
        LinearLayout buttonsLayout;
        TextView dateText;
        TextView nameText;
        ImageButton shareButton;
        ImageButton editButton;
        ImageButton deleteButton;

        public PanoramaViewHolder(View itemView) {
            super(itemView);

            itemRoot = (RelativeLayout) itemView.findViewById(R.id.relativeLayoutRootLocalGalleryItem);
            panoFrame = (FrameLayout) itemView.findViewById(R.id.frameLayoutPanoLocalGalleryItem);
            panoView = (PartialImageView) itemView.findViewById(R.id.partialImageViewPanoLocalGalleryItem);
            buttonsLayout = (LinearLayout) itemView.findViewById(R.id.linearLayoutButtonsLocalGalleryItem);
            dateText = (TextView) itemView.findViewById(R.id.textViewDateLocalGalleryItem);
            nameText = (TextView) itemView.findViewById(R.id.textViewNameLocalGalleryItem);
            shareButton = (ImageButton) itemView.findViewById(R.id.imageButtonShareLocalGalleryItem);
            editButton = (ImageButton) itemView.findViewById(R.id.imageButtonEditLocalGalleryItem);
            deleteButton = (ImageButton) itemView.findViewById(R.id.imageButtonDeleteLocalGalleryItem);
        }

        /**
         * Keeps previews at a 2.5:1 ratio. A width of 1000 gives a height of 400, and Math.round's
         * long result is narrowed to int.
         */
        public void setPanoWidth(int width) {
            final RelativeLayout.LayoutParams lp;

            lp = (RelativeLayout.LayoutParams) panoFrame.getLayoutParams();
            lp.width = width;
            lp.height = (int) Math.round(width / 2.5);
            panoFrame.setLayoutParams(lp);
        }
    }

    /**
     * Backs the list with an in-memory list of LocalPanorama. LoadTask refills it, and the delete
     * paths remove from it by position.
     */
    private class PanoramaAdapter extends RecyclerView.Adapter<PanoramaViewHolder> {
        private int adapterId = 0;
        private LayoutInflater inflater;
        private ArrayList<LocalPanorama> panoramas;
        private int thumbWidth;

        /**
         * Each adapter takes the next number from the shared counter for its log lines.
         */
        public PanoramaAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            panoramas = new ArrayList<>();
            adapterId = adapterCounter;
            adapterCounter++;
        }

        public void setThumbWidth(int width) {
            thumbWidth = width;
        }

        /**
         * The position must lie between 0 and size minus 1; List.get throws for anything else,
         * including the initial -1 of selectedPosition.
         */
        public LocalPanorama getPanorama(int position) {
            Log.e("rmh", "getPanoItem: " + adapterId + "##" + position);
            return panoramas.get(position);
        }

        @Override
        public PanoramaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.local_gallery_item, parent, false);
            PanoramaViewHolder holder = new PanoramaViewHolder(view);
            holder.setPanoWidth(thumbWidth);
            return holder;
        }

        @Override
        public void onBindViewHolder(PanoramaViewHolder holder, final int position) {
            final LocalPanorama panorama = panoramas.get(position);

            // The selection state is recomputed on every bind, which is why the selection code
            // notifies changed rows.
            if (selectedItems != null && selectedItems.contains(new Integer(position))) {
                holder.itemRoot.setSelected(true);
            } else {
                holder.itemRoot.setSelected(false);
            }

            holder.dateText.setText(dateFormat.format(panorama.getDate()));
            holder.nameText.setText(panorama.getTitle());

            holder.panoView.setVisibility(View.VISIBLE);
            holder.panoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemListener.onItemClick(view, position);
                }
            });
            holder.panoView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View view) {
                    itemListener.onItemLongClick(view, position);
                    // consumed, so no click follows on release
                    return true;
                }
            });

            // These Integer tags are what touchListener passes as the position of the button
            // action.
            holder.shareButton.setTag(new Integer(position));
            holder.shareButton.setOnTouchListener(touchListener);

            holder.editButton.setTag(new Integer(position));
            holder.editButton.setOnTouchListener(touchListener);

            holder.deleteButton.setTag(new Integer(position));
            holder.deleteButton.setOnTouchListener(touchListener);

            // The preview image is loaded from the panorama's image file into the row.
            Picasso.with(getActivity()).load(new File(panorama.getImagePath())).into(holder.panoView);
        }

        @Override
        public int getItemCount() {
            return panoramas.size();
        }

        public LocalPanorama removePanorama(int position) {
            return panoramas.remove(position);
        }
    }

    /**
     * Builds a new list off the UI thread from both storage roots, then swaps it into the adapter
     * and re-enables pull to refresh on the UI thread.
     */
    private class LoadTask extends AsyncTask<Void, Void, Void> {
        private ArrayList<LocalPanorama> panoramas;

        @Override
        protected void onPreExecute() {
            loading = true;
        }

        @Override
        protected Void doInBackground(Void... p) {
            panoramas = new ArrayList<>();

            // Scans the default external storage root regardless of the SD card preference;
            // dot-prefixed folders are skipped.
            File[] folders = new File(Environment.getExternalStorageDirectory() + "/.DMD_Pano/").listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory() && !pathname.getName().startsWith(".");
                }
            });

            if (folders != null) {
                LocalPanorama panorama;

                for (int i = 0; i < folders.length; i++) {
                    panorama = new LocalPanorama(folders[i].getName(), folders[i].getPath());
                    // Reading each panorama's info happens on the background thread, so the UI
                    // only receives loaded objects.
                    panorama.loadInfo();
                    panoramas.add(panorama);
                }
            }

            // A detached fragment has no activity to supply the package name. Cancelling here
            // means AsyncTask skips onPostExecute.
            if (getActivity() == null) {
                cancel(true);

                return null;
            }

            // The SD card root is scanned as well, and entries from both roots are merged into one
            // list.
            folders = new File("/storage/extSdCard/Android/data/" + getActivity().getPackageName() + "/Panoramas/")
                    .listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return pathname.isDirectory() && !pathname.getName().startsWith(".");
                        }
                    });

            if (folders != null) {
                LocalPanorama panorama;

                for (int i = 0; i < folders.length; i++) {
                    panorama = new LocalPanorama(folders[i].getName(), folders[i].getPath());
                    panorama.loadInfo();
                    panoramas.add(panorama);
                }
            }

            // The merged list is sorted once, so entries from the two roots interleave by
            // LocalPanorama's order.
            Collections.sort(panoramas);

            return null;
        }

        @Override
        protected void onPostExecute(Void p) {
            Log.e("rmh", "post execute local " + panoramas.size());
            loading = false;

            // The adapter's existing list is refilled in place, which keeps the same list object
            // inside the adapter.
            adapter.panoramas.clear();
            adapter.panoramas.addAll(panoramas);
            adapter.notifyDataSetChanged();

            swipeRefresh.setRefreshing(false);
            swipeRefresh.setEnabled(true);
        }
    }

    /**
     * Deletes panorama folders on a background thread behind a modal progress dialog that cannot
     * be cancelled.
     */
    private class DeleteTask extends AsyncTask<String, Void, Void> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("Delete");
            progressDialog.setMessage("Deleting panoramas...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... folderPaths) {
            // Only files directly inside each folder are deleted. directory.delete() fails while
            // anything remains, such as a subfolder. A path that does not exist is skipped.
            if (folderPaths != null) {
                File directory;
                File[] files;
                for (int i = 0; i < folderPaths.length; i++) {
                    directory = new File(folderPaths[i]);
                    if (directory != null && directory.exists()) {
                        files = directory.listFiles();
                        if (files != null) {
                            for (int j = 0; j < files.length; j++) {
                                if (files[j] != null) {
                                    files[j].delete();
                                }
                            }
                        }
                        directory.delete();
                    } else {
                        continue;
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
        }
    }

    /**
     * Uploads one panorama's data file, its images and its metadata, and returns the id from the
     * server response. Type 1 shares the resulting link and type 2 copies it.
     */
    private class UploadTask extends AsyncTask<LocalPanorama, Integer, String> {
        ProgressDialog progressDialog;
        LocalPanorama panorama;
        String status;
        String error;
        /**
         * This field shadows the fragment's uploadType, so onPostExecute reads the value given to
         * the constructor.
         */
        int uploadType = 0;

        public UploadTask(int uploadType) {
            this.uploadType = uploadType;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(getResources().getString(R.string.uploading_to_welletor));
            progressDialog.setCancelable(false);

            // The cancel button calls cancel(true), which requests an interrupt of the background
            // upload.
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancel(true);
                        }
                    });
            progressDialog.show();
        }

        @Override
        protected String doInBackground(LocalPanorama... params) {
            // Only the first panorama passed is uploaded.
            panorama = params[0];
            MultipartUploader multipart = null;
            try {
                multipart = new MultipartUploader(getActivity(),
                        "https://www.panorama-upload.example/php/upload.php?android=1", "UTF-8");
            } catch (Exception e) {
                // without an uploader the first part fails and is logged below
            }
            try {
                Log.e("rmh", "upload11");
                File file = new File(panorama.getFolderPath() + "/data.txt");
                multipart.addFilePart("data", file);

                int numImages = 0;
                // The image count is the run of digits ending the first line of data.txt, after at
                // least one non-digit. So images: 12 yields 12, while a line of only digits, an
                // empty file or a read error yields 0.
                try {
                    FileInputStream fis = new FileInputStream(file);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                    String line = null;
                    line = reader.readLine();
                    fis.close();

                    Pattern pattern = Pattern.compile("[^0-9]+([0-9]+)$");
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.find()) {
                        numImages = Integer.parseInt(matcher.group(1));
                    }
                } catch (Exception e) {
                    Log.e("", e.getMessage() != null ? e.getMessage() : "null");
                }

                Log.e("", "Number Images:" + numImages);
                for (int i = 0; i < numImages; i++) {
                    // Image names are 00 plus the zero-padded index plus +0.jpeg. Index 3 gives
                    // 0003+0.jpeg and index 12 gives 0012+0.jpeg.
                    String filename = String.format(Locale.US, "00%02d+0.jpeg", i);
                    String path = panorama.getFolderPath() + "/" + filename;
                    file = new File(path);
                    multipart.addFilePart("uploaded_file[]", file);
                }

                PackageInfo pInfo = null;
                try {
                    pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {

                }

                // Every field gets a fallback when the panorama's value is null or blank, so no
                // form field is sent empty except tags and description.
                String name = firstNonEmpty(panorama.getTitle(), "Untitled");
                String tags = firstNonEmpty(AppSettings.joinTags(panorama.getTags()), "");
                String description = firstNonEmpty(panorama.getDescription(), "");
                String lat = firstNonEmpty("" + panorama.getLatitude(), "0.0");
                String lon = firstNonEmpty("" + panorama.getLongitude(), "0.0");
                String alt = firstNonEmpty("" + panorama.getAltitude(), "0.0");
                String angle = firstNonEmpty("" + panorama.getDirection(), "-1");
                String ctime = firstNonEmpty("" + panorama.getCreationTime(), "0");

                // Missing device details fall back to those of the current device and build.
                String deviceModel = firstNonEmpty(panorama.getDeviceModel(), Build.MANUFACTURER);
                String deviceOsName = firstNonEmpty(panorama.getDeviceOsName(), "Android");
                String deviceVersion = firstNonEmpty(panorama.getDeviceOsVersion(), Build.VERSION.RELEASE + ", " + Build.DISPLAY);
                String deviceMachName = firstNonEmpty(panorama.getDeviceMachineName(), Build.PRODUCT);
                String deviceHwModel = firstNonEmpty(panorama.getDeviceHardwareModel(), Build.MODEL);
                String appVersion = firstNonEmpty(panorama.getAppVersion(), "" + (pInfo != null ? pInfo.versionName : "n-a"));

                String paramString =
                        "device_model=" + deviceModel +
                                "&device_osname=" + deviceOsName +
                                "&device_osversion=" + deviceVersion +
                                "&device_machname=" + deviceMachName +
                                "&device_hwmodel=" + deviceHwModel +
                                "&app_version=" + appVersion;
                // The device fields are joined as a query-like string and Base64-encoded with
                // DEFAULT flags, which wrap the output in line breaks.
                String meta = new String(Base64.encode(paramString.getBytes(), Base64.DEFAULT));

                // The api_key field is added only for anonymous uploads.
                if (!AppSettings.signedIn) {
                    multipart.addFormField("api_key", "YOUR_API_KEY");
                }
                multipart.addFormField("pano", name);
                multipart.addFormField("tags", normalizeTags(tags));
                multipart.addFormField("description", description);

                // A private upload needs both the preference and a signed-in user; anonymous
                // uploads are always sent as public.
                if (privateUploads && AppSettings.signedIn) {
                    multipart.addFormField("pub", Integer.toString(0));
                } else {
                    multipart.addFormField("pub", Integer.toString(1));
                }

                multipart.addFormField("lat", lat);
                multipart.addFormField("lon", lon);
                multipart.addFormField("altitude", alt);
                multipart.addFormField("direction", angle);
                multipart.addFormField("ctime", ctime);

                multipart.addFormField("meta", meta);

                // The bar moves in two steps, 50 before sending and 100 after the response, with
                // nothing in between.
                progressDialog.setProgress(50);
                String response = multipart.finish();
                progressDialog.setProgress(100);

                // Status ok returns the epid. Status error stores the error code and returns null.
                // Any other status, a missing field or bad JSON also ends in null, with the status
                // kept for the failure toast.
                if (response != null) {
                    Log.e("", "response: " + response);
                    JSONObject jsonObject = new JSONObject(response);

                    if (jsonObject != null) {
                        status = jsonObject.getString("status");

                        if (status != null) {
                            if (status.equals("ok")) {
                                return jsonObject.getString("epid");
                            } else if (status.equals("error")) {
                                error = jsonObject.getString("error");

                                return null;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("", e.getMessage() == null ? "null" : e.getMessage());
            }

            return null;
        }

        /**
         * This returns fallback when value is null, empty or only whitespace; otherwise value is
         * returned untrimmed, so " a " stays " a ".
         */
        private String firstNonEmpty(String value, String fallback) {
            return (value != null && !value.isEmpty() ? (!value.trim().isEmpty() ? value : fallback) : fallback);
        }

        /**
         * Trims each comma-separated tag and drops empty ones. For example " a, ,b ," becomes a,b.
         * Null or empty input is returned unchanged.
         */
        private String normalizeTags(String tags) {
            if (tags != null && !tags.isEmpty()) {
                String trimmedTags = tags.trim();
                String[] tagArray = trimmedTags.split(",");
                String newTags = "";
                for (int i = 0; i < tagArray.length; i++) {
                    String sTag = tagArray[i].trim();
                    if (!sTag.isEmpty()) {
                        newTags += (newTags.isEmpty() ? "" : ",") + sTag;
                    }
                }

                return newTags;
            }

            return tags;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String epid) {
            progressDialog.dismiss();

            if (epid != null) {
                HashMap<String, String> tParams = new HashMap<>();
                tParams.put("status", "success");
                // The public link is built from the returned epid.
                String link = "http://pano-link.example/" + epid;

                boolean lacksSlash = !panorama.getFolderPath().endsWith("/");
                LinkedHashMap<String, String> linkMap = new LinkedHashMap<>();
                linkMap.put(panorama.getFolderPath() + (lacksSlash ? "/" : ""), link);
                saveLinkMap(linkMap, panorama.getFolderPath() + "/url.txt");

                switch (uploadType) {
                    case 1:
                        shareUrl(link);
                        break;
                    case 2:
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("label", link);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(getActivity(), R.string.the_url_is_copied_to_your_clipboard, Toast.LENGTH_SHORT).show();
                        break;
                }
            } else {
                HashMap<String, String> tParams = new HashMap<>();
                // A detached or finishing fragment gets no failure toast.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                if (isCancelled()) {
                    tParams.put("status", "canceled");

                    return;
                }

                // A server error code adds a numbered suffix to the connection message; otherwise
                // only the connection message is shown.
                if (error != null) {
                    tParams.put("status", error);

                    Toast.makeText(getActivity(), getResources().getString(R.string.could_not_establish_a_connection) +
                            " " + errorMessage(error), Toast.LENGTH_SHORT).show();
                } else {
                    tParams.put("status", status);

                    Toast.makeText(getActivity(), R.string.could_not_establish_a_connection, Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Maps the ten known server error codes to "(error 1)" through "(error 10)", so BAD_DATA
         * becomes "(error 2)". Null or unknown codes give an empty string.
         */
        private String errorMessage(String error) {
            if (error != null) {
                if (error.equals("NO_AUTH")) {
                    return "(error 1)";
                } else if (error.equals("BAD_DATA")) {
                    return "(error 2)";
                } else if (error.equals("NO_UPLOADS")) {
                    return "(error 3)";
                } else if (error.equals("BAD_UPLOAD")) {
                    return "(error 4)";
                } else if (error.equals("MISSING_UPLOAD")) {
                    return "(error 5)";
                } else if (error.equals("INCOMPLETE_REQUEST")) {
                    return "(error 6)";
                } else if (error.equals("BAD_ASP")) {
                    return "(error 7)";
                } else if (error.equals("IMPOSSIBLE_VALUES")) {
                    return "(error 8)";
                } else if (error.equals("BAD_REQUEST")) {
                    return "(error 9)";
                } else if (error.equals("NO_PDIR")) {
                    return "(error 10)";
                }
            }

            return "";
        }
    }
}
