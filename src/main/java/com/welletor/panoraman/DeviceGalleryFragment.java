/*
 * Lists wide JPEG images found through MediaStore as full-width panorama cards in a RecyclerView,
 * and lets the user open, share or delete them while the gyroscope pans every preview. A load
 * starts when the fragment first becomes visible, on pull-to-refresh, or after storage permission
 * is granted: loadDeviceGallery checks permissions and runs ScanTask, whose onPostExecute replaces
 * the adapter's list and hands the refresh control back. Sharing reuses a short link cached in
 * url.txt in the item's storage directory, or launches GenerateLinkedActivity, whose result starts
 * UploadTask; a successful upload writes the new link back to url.txt. Long press enters a
 * selection mode kept in selectionMode, selectedPositions and an ActionMode, whose delete action
 * removes cards and passes their paths to DeleteTask. The isLoading flag is shared by ScanTask and
 * the load triggers, which skip starting a scan while it is set.
 */
package com.welletor.panoraman;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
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
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The host must be an AppCompatActivity, because a long press casts getActivity() to start a
 * support action mode.
 */
public class DeviceGalleryFragment extends Fragment {

    private SwipeRefreshLayout refreshLayout = null;
    private RecyclerView recyclerView = null;
    private GalleryAdapter adapter = null;
    /**
     * isLoading is set in ScanTask.onPreExecute and cleared in its onPostExecute. loadOnVisible
     * records a visibility hint that arrived before the view existed, so onCreateView can start
     * the load. pendingInitialLoad lets setUserVisibleHint start a load a single time.
     * uploadedPrivate is re-read from preferences on each resume and makes UploadTask send pub=0
     * for signed-in users.
     */
    private boolean isLoading, loadOnVisible, pendingInitialLoad, uploadedPrivate;
    private SensorManager sensorManager = null;
    private Sensor gyroSensor = null;
    /**
     * Formats each card's date as hour:minute followed by day, short month name and year, using
     * the default locale.
     */
    private SimpleDateFormat dateFormat = null;
    private boolean selectionMode = false;
    /**
     * Adapter positions of the highlighted cards. The list is created in onCreateView, so it is
     * null until then; onBindViewHolder checks for that.
     */
    private ArrayList<Integer> selectedPositions = null;
    /**
     * Stays zero until the first gyroscope event arrives; the listener only tests it against zero.
     */
    private long sensorStartTime = 0;
    private ActionMode actionMode = null;
    /**
     * Adapter position saved when GenerateLinkedActivity is launched, so onActivityResult can pick
     * the item to upload. It is a plain index, so it refers to whatever item holds that position
     * when the result comes back.
     */
    private int sharePosition = 0;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // Picks the default gyroscope, which sensorListener receives from onResume until onPause.
        gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        dateFormat = new SimpleDateFormat("HH:mm dd-MMM-yyyy");
        // Armed here so the first visible hint after creation starts a load.
        pendingInitialLoad = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.device_gallery_fragment, container, false);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayoutDeviceGallery);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewDeviceGallery);
        // Created together with the view, so a recreated view starts with an empty selection.
        selectedPositions = new ArrayList<Integer>();
        adapter = new GalleryAdapter(getActivity());
        // Every card is as wide as the screen in pixels. For example, a 1080-pixel screen gives
        // 1080-wide cards with preview frames 432 tall, since setPanoSize divides the width by
        // 2.5.
        adapter.setColumnWidth(getActivity().getResources().getDisplayMetrics().widthPixels);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Ignored while a scan is running, so a pull during a scan starts no second ScanTask.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh stays disabled until ScanTask.onPostExecute, or a refused storage
                // permission, enables it again.
                if (!isLoading) {
                    refreshLayout.setEnabled(false);
                    loadDeviceGallery();
                }
            }
        });
        // Set by setUserVisibleHint when the fragment became visible before its view existed. The
        // load is posted 300 ms later on the refresh layout, and the isLoading check is made again
        // when the Runnable runs.
        if (loadOnVisible) {
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isLoading) {
                        // Shows the spinner without a pull gesture and disables pulling until the
                        // scan ends.
                        refreshLayout.setRefreshing(true);
                        refreshLayout.setEnabled(false);
                        loadDeviceGallery();
                    }
                }
            }, 300);
        }
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 3: // GenerateLinkedActivity
                // Both result codes start an upload in mode 1, which opens the share chooser on
                // success. RESULT_FIRST_USER passes true, uploading the item's own image and the
                // data.txt in its storage directory; RESULT_OK passes false, uploading data.txt
                // and the numbered images from the .temp directory.
                if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_FIRST_USER) {
                    UploadTask uploadTask = new UploadTask(1);
                    uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            adapter.items.get(sharePosition), new Boolean((resultCode == Activity.RESULT_FIRST_USER)));
                }
                break;
        }
    }

    /**
     * Starts a scan if storage access is available. Otherwise it requests both permissions with
     * code 3 and returns, leaving onRequestPermissionsResult to start the scan or restore the
     * refresh control.
     */
    public void loadDeviceGallery() {
        // Below API 23 permissions are granted at install time, so the scan starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both read and write access must be held; missing either one asks for both again.
            if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // The fragment's own requestPermissions is used, so the answer arrives in this
                // fragment's onRequestPermissionsResult.
                requestPermissions(permissions, 3);
                return;
            }
        }
        ScanTask scanTask = new ScanTask();
        // A thread pool executor is used, so the scan does not queue behind other AsyncTasks on
        // the default serial executor.
        scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.e("rmh","onRequestPermissionsResult local");
        switch (requestCode) {
            case 3:
                // Both results must be granted, in the order they were requested. An empty result
                // array, as from an interrupted request, takes the else branch.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    ScanTask scanTask = new ScanTask();
                    scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // The load disabled the pull and set the spinner; both are given back here.
                    refreshLayout.setRefreshing(false);
                    refreshLayout.setEnabled(true);
                    showToast("To view device gallery, we need access to the storage!");
                }
                break;
        }
    }

    private void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    // Returns the short link stored for this panorama by an earlier upload, or null
    private String readShareUrl(int position) {
        // url.txt holds a serialized LinkedHashMap from image path to short link, written by
        // saveUrlMap after a successful upload.
        File file = new File(adapter.items.get(position).getStorageDir() + "/url.txt");
        String url = null;
        if (file.exists()) {
            LinkedHashMap<String, String> urlMap = null;
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(file);
                // resolveClass accepts only LinkedHashMap, HashMap and String classes. Any other
                // class in the stream makes readObject throw InvalidClassException, which the
                // catch below turns into a null result.
                ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        String className = desc.getName();
                        if (!className.equals(LinkedHashMap.class.getName())
                                && !className.equals(HashMap.class.getName())
                                && !className.equals(String.class.getName())) {
                            throw new InvalidClassException(className, "unexpected class in url map");
                        }
                        return super.resolveClass(desc);
                    }
                };
                // A stored HashMap that is not a LinkedHashMap passes resolveClass but fails this
                // cast, which also ends in the catch.
                urlMap = (LinkedHashMap<String, String>) objectInputStream.readObject();
                objectInputStream.close();
                fileInputStream.close();
            } catch (Exception e) {
                try {
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                } catch (IOException e1) {
                }
                return null;
            }
            if (urlMap != null) {
                // The key is the item's file path, so a map saved for a different path yields
                // null.
                url = urlMap.get(adapter.items.get(position).getFilePath());
            }
        }
        return url;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (getView() != null) {
                // The flag is cleared before posting, so later visibility changes do not start
                // more loads; refreshes then come from the pull gesture.
                if (pendingInitialLoad) {
                    pendingInitialLoad = false;
                    refreshLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isLoading) {
                                refreshLayout.setRefreshing(true);
                                refreshLayout.setEnabled(false);
                                loadDeviceGallery();
                            }
                        }
                    }, 300);
                }
            } else {
                // Deferred; onCreateView sees this flag and starts the same delayed load.
                loadOnVisible = true;
            }
        }
    }

    /**
     * Receives taps and long presses from the preview images. The position is the one captured
     * when the card was last bound.
     */
    private OnItemClickListener itemListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View v, int position) {
            // Boxed so that selectedPositions.remove removes this value rather than the element at
            // this index.
            Integer index = new Integer(position);

            if (selectionMode) {
                if (selectedPositions.contains(index)) {
                    selectedPositions.remove(index);
                    actionMode.setTitle(selectedPositions.size() + " selected");
                    // Deselecting the last card ends the action mode and leaves selection mode.
                    if (selectedPositions.size() == 0) {
                        actionMode.finish();
                        selectionMode = false;
                    }
                } else {
                    selectedPositions.add(index);
                    actionMode.setTitle(selectedPositions.size() + " selected");
                }
                // Rebinding the card lets onBindViewHolder update its selected state.
                adapter.notifyItemChanged(index.intValue());
            } else {
                // Outside selection mode, a tap opens the panorama in ImageDetailActivity.
                Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
                // LinkedPanoramaItem goes into the intent as a Serializable extra.
                intent.putExtra("is_local", false);
                intent.putExtra("is_linked", true);
                intent.putExtra("panorama_item", adapter.items.get(position));
                intent.putExtra("show_user_picture", false);
                startActivity(intent);
            }
        }

        @Override
        public void onItemLongClick(View v, int position) {
            Integer index = new Integer(position);
            if (selectionMode) {
                if (selectedPositions.contains(index)) {
                    selectedPositions.remove(index);
                    actionMode.setTitle(selectedPositions.size() + " selected");
                    if (selectedPositions.size() == 0) {
                        actionMode.finish();
                        selectionMode = false;
                    }
                } else {
                    selectedPositions.add(index);
                    actionMode.setTitle(selectedPositions.size() + " selected");
                }
                adapter.notifyItemChanged(index.intValue());
            } else {
                selectedPositions.add(index);
                adapter.notifyItemChanged(index.intValue());
                selectionMode = true;
                // The callback supplies the menu and clears the selection when the mode ends.
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
                actionMode.setTitle(selectedPositions.size() + " selected");
            }
        }
    };

    private OnItemButtonListener buttonListener = new OnItemButtonListener() {
        @Override
        public void onItemButtonClick(View v, int id, final int position) {
            switch (id) {
                case R.id.imageButtonShareDeviceGalleryItem:
                    // The cached link is read first, but it is used only for signed-in users.
                    String url = readShareUrl(position);
                    // Signed in with a cached link, the link is shared directly. Signed in without
                    // one, GenerateLinkedActivity runs with request code 3. Not signed in,
                    // AccountActivity runs with request code 2.
                    if (AppSettings.signedIn) {
                        if (url != null) {
                            shareUrl(url);
                        } else {
                            // The same .temp directory is where UploadTask looks for data.txt and
                            // the numbered images when the single-upload flag is false.
                            String localdir = Environment.getExternalStorageDirectory().getPath() + "/Panoramas/.temp/";
                            // Saved so onActivityResult can find this item once
                            // GenerateLinkedActivity returns.
                            sharePosition = position;
                            LinkedPanoramaItem currentItem = adapter.items.get(position);
                            Intent intent = new Intent(getActivity(), GenerateLinkedActivity.class);
                            intent.putExtra("extra_image_path", currentItem.getFilePath());
                            intent.putExtra("extra_data_path", localdir);
                            intent.putExtra("extra_cache_path", currentItem.getStorageDir());

                            startActivityForResult(intent, 3);
                        }
                    } else {
                        HashMap<String, String> parameters = new HashMap<String, String>();
                        parameters.put("answer", "login");
                        Intent intent = new Intent(getActivity(), AccountActivity.class);
                        intent.putExtra("started_for_result", true);
                        startActivityForResult(intent, 2);
                    }
                    break;
                case R.id.imageButtonDeleteDeviceGalleryItem:
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.delete_panorama)
                            .setMessage(R.string.are_you_sure)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface di, int which) {
                                    // Uses the position captured when the card was bound, after
                                    // the user confirms.
                                    LinkedPanoramaItem item = adapter.items.remove(position);
                                    adapter.notifyItemRemoved(position);
                                    // After a removal, the cards below it show new positions, but
                                    // their listeners and tags still hold the old ones. Rebinding
                                    // the visible range refreshes them. For example, removing
                                    // position 2 while 0 to 5 are visible rebinds 0 to 5, so the
                                    // card now at 2 reports 2 instead of 3.
                                    int firstVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                                    int lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                                    adapter.notifyItemRangeChanged(firstVisibleItem, lastVisibleItem - firstVisibleItem + 1);
                                    DeleteTask deleteTask = new DeleteTask();
                                    String[] filePaths = new String[1];
                                    // DeleteTask deletes this path and, if it is a directory, its
                                    // direct children.
                                    filePaths[0] = item.getFilePath();
                                    deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filePaths);
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .create()
                            .show();
                    break;
            }
        }
    };

    /**
     * The fragment reads and changes the items list directly: ScanTask replaces it, and the delete
     * paths remove entries before they notify the adapter.
     */
    private class GalleryAdapter extends RecyclerView.Adapter<GalleryViewHolder> {

        private LayoutInflater inflater = null;
        private ArrayList<LinkedPanoramaItem> items = null;
        /**
         * Width in pixels for every card, set once from the screen width before any holder is
         * created.
         */
        private int columnWidth;

        public GalleryAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.items = new ArrayList<LinkedPanoramaItem>();
        }

        public void setColumnWidth(int width) {
            this.columnWidth = width;
        }

        @Override
        public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.device_gallery_item, parent, false);
            GalleryViewHolder holder = new GalleryViewHolder(view);
            // Every holder is created with the same frame size, so only the image content changes
            // on rebinding.
            holder.setPanoSize(columnWidth);
            return holder;
        }

        @Override
        public void onBindViewHolder(GalleryViewHolder holder, final int position) {
            LinkedPanoramaItem currentItem = items.get(position);

            // The selection list is null until onCreateView, so the check keeps a bind from
            // failing then.
            if (selectedPositions != null && selectedPositions.contains(new Integer(position))) {
                holder.rootLayout.setSelected(true);
            } else {
                holder.rootLayout.setSelected(false);
            }
            String name = currentItem.getName();
            // With no name, the card falls back to the item id.
            if (name == null || name.equals("")) {
                name = currentItem.getItemId();
            }

            // The label set from the MediaStore bucket name comes first, then the name.
            holder.dateText.setText(dateFormat.format(currentItem.getDate()));
            holder.nameText.setText(currentItem.getLabel() + " / " + name);
            holder.panoImage.setVisibility(View.VISIBLE);

            // rotated images are loaded with swapped dimensions
            int targetWidth = currentItem.isRotated() ? Math.round(columnWidth / 2.5f) : columnWidth;
            int targetHeight = currentItem.isRotated() ? columnWidth : Math.round(columnWidth / 2.5f);

            // For a 1080 column, a normal image is requested at 1080 by 432 and a rotated one at
            // 432 by 1080. centerCrop scales it to cover those bounds and trims the overflow.
            Picasso.with(getActivity()).load(new File(currentItem.getFilePath()))
                    .resize(targetWidth, targetHeight)
                    .centerCrop()
                    .into(holder.panoImage);

            // Both listeners capture the bind-time position, so they stay correct only until the
            // list shifts and the card is rebound.
            holder.panoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemListener.onItemClick(null, position);
                }
            });
            holder.panoImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    itemListener.onItemLongClick(null, position);
                    // consumed, so no click follows on release
                    return true;
                }
            });
            // touchListener reads this tag when the button is released, to find the item.
            holder.shareButton.setTag(new Integer(position));
            // touchListener returns true for down, up and cancel, so the button's own touch
            // handling, and with it the click listener below, is not reached by touch. Share
            // presses arrive through touchListener.
            holder.shareButton.setOnTouchListener(touchListener);
            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buttonListener.onItemButtonClick(v, v.getId(), position);
                }
            });
            holder.deleteButton.setTag(new Integer(position));
            // The delete button is hidden on every card; deletion runs through selection mode.
            holder.deleteButton.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Removes without notifying; callers must call notifyItemRemoved themselves.
         */
        public LinkedPanoramaItem removeItem(int position) {
            return items.remove(position);
        }
    }

    private interface OnItemClickListener {
        public void onItemClick(View view, int position);

        public void onItemLongClick(View view, int position);
    }

    private interface OnItemButtonListener {
        public void onItemButtonClick(View view, int id, int position);
    }

    private class GalleryViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout rootLayout;
        FrameLayout panoFrame;
        PartialImageView panoImage;
        LinearLayout buttonLayout;
        ImageButton deleteButton;
        ImageButton shareButton;
        TextView dateText;
        TextView nameText;

        public GalleryViewHolder(View itemView) {
            super(itemView);

            rootLayout = (RelativeLayout) itemView.findViewById(R.id.relativeLayoutRootDeviceGalleryItem);
            panoFrame = (FrameLayout) itemView.findViewById(R.id.frameLayoutPanoDeviceGalleryItem);
            panoImage = (PartialImageView) panoFrame.findViewById(R.id.partialImageViewPanoDeviceGalleryItem);
            buttonLayout = (LinearLayout) itemView.findViewById(R.id.linearLayoutButtonsDeviceGalleryItem);
            dateText = (TextView) itemView.findViewById(R.id.textViewDateDeviceGalleryItem);
            nameText = (TextView) itemView.findViewById(R.id.textViewNameDeviceGalleryItem);
            shareButton = (ImageButton) itemView.findViewById(R.id.imageButtonShareDeviceGalleryItem);
            deleteButton = (ImageButton) itemView.findViewById(R.id.imageButtonDeleteDeviceGalleryItem);
        }

        /**
         * The frame height is the width divided by 2.5 and rounded. For example, 720 gives 288.
         */
        public void setPanoSize(int width) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) panoFrame.getLayoutParams();
            params.width = width;
            params.height = Math.round(width / 2.5f);
            panoFrame.setLayoutParams(params);
        }
    }

    /**
     * Gives press feedback by dimming the button to half opacity on down and restoring it on up or
     * cancel. Only ACTION_UP calls the button listener, wherever the finger is lifted.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean retval = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setAlpha(0.5f);
                    retval = true;
                    break;
                case MotionEvent.ACTION_UP:
                    v.setAlpha(1.0f);
                    // The tag is unboxed to the int position set in onBindViewHolder.
                    buttonListener.onItemButtonClick(v, v.getId(), (Integer) v.getTag());
                    retval = true;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    v.setAlpha(1.0f);
                    retval = true;
                    break;
                default:
                    break;
            }
            return retval;
        }
    };


    @Override
    public void onPause() {
        super.onPause();
        // Stops gyroscope events while the fragment is not in the foreground; onResume registers
        // again.
        sensorManager.unregisterListener(sensorListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses the fastest sensor rate, so offsets change in small steps. The privacy preference
        // is read again here, so a change made elsewhere applies to the next upload.
        sensorManager.registerListener(sensorListener, gyroSensor, SensorManager.SENSOR_DELAY_FASTEST);
        SharedPreferences prefs = getActivity().getSharedPreferences("DMDPref", Context.MODE_PRIVATE);
        uploadedPrivate = prefs.getBoolean("UploadedPanosPrivate", false);
    }

    /**
     * Overwrites the file with only the given map, so any earlier entries are replaced. Write
     * failures are swallowed, and readShareUrl then finds no link, so a later share uploads again.
     */
    private void saveUrlMap(LinkedHashMap<String, String> urlMap, String urlPath) {
        File file = new File(urlPath);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file, false);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(urlMap);
            objectOutputStream.flush();
            objectOutputStream.close();
            fileOutputStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Offers the link as plain text through the system chooser.
     */
    private void shareUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_url_msg)));
    }

    // Pans the panorama previews with the gyroscope; the first event only starts the timer
    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (sensorStartTime == 0) {
                sensorStartTime = System.currentTimeMillis();
            } else {
                float x = event.values[0];
                float y = event.values[1];
                PartialImageView.offsetX = PartialImageView.offsetX + (-y / 175.0f);
                PartialImageView.offsetY = PartialImageView.offsetY + (-x / 150.0f);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private class DeleteTask extends AsyncTask<String, Void, Void> {

        private ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled, so it blocks the screen until the deletion finishes.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("Delete");
            progressDialog.setMessage("Deleting panoramas...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            File file = null;
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    file = new File(params[i]);
                    if (file != null && file.exists()) {
                        File[] imageFiles = file.listFiles();
                        if (imageFiles != null) {
                            for (int j = 0; j < imageFiles.length; j++) {
                                if (imageFiles[j] != null) {
                                    imageFiles[j].delete();
                                }
                            }
                        }
                        file.delete();
                    } else {
                        // A path that does not exist is skipped.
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
     * Uploads one panorama as a multipart POST and returns the server's id, or null. Params are
     * the LinkedPanoramaItem, then a Boolean that selects single-file upload. Mode 1 opens the
     * share chooser with the new link, and mode 2 copies it to the clipboard. status and errorCode
     * are set on the worker thread and read in onPostExecute.
     */
    private class UploadTask extends AsyncTask<Object, Integer, String> {

        ProgressDialog progressDialog;
        String uploadDir;
        String imagePath;
        String cachePath;
        int mode = 0;
        Boolean useSingleUpload;
        LinkedPanoramaItem item;
        String status;
        String errorCode;

        public UploadTask(int mode) {
            this.mode = mode;
        }

        /**
         * Null, empty or whitespace-only values take the default. For example, "  " gives the
         * default, while " a " is kept as it is.
         */
        private String valueOrDefault(String value, String defValue) {
            return (value == null || value.isEmpty() || value.trim().isEmpty()) ? defValue : value;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(getResources().getString(R.string.uploading_to_welletor));
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // cancel(true) also interrupts the worker thread. A cancelled AsyncTask runs
                    // onCancelled rather than onPostExecute.
                    UploadTask.this.cancel(true);
                }
            });
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Object... param) {
            // The params follow the order that onActivityResult passes them: item, then flag.
            item = (LinkedPanoramaItem) param[0];
            uploadDir = Environment.getExternalStorageDirectory().getPath() + "/Panoramas/.temp/";
            imagePath = item.getFilePath();
            cachePath = item.getStorageDir();
            useSingleUpload = (Boolean) param[1];
            try {
                MultipartUploader multipartUpload = null;
                try {
                    multipartUpload = new MultipartUploader(getActivity(),
                            "https://www.uploads.example/php/upload.php?android=1", "UTF-8");
                } catch (Exception e) {
                    // left null; the first use below fails into the outer catch
                }
                // True sends the item's cached data.txt and its own image. False sends data.txt
                // and a run of numbered images from the .temp directory.
                if (useSingleUpload) {
                    Log.e("rmh", "upload1");
                    multipartUpload.addFilePart("data", new File(cachePath + "/data.txt"));
                    multipartUpload.addFilePart("uploaded_file[]", new File(imagePath));
                } else {
                    Log.e("rmh", "upload2");
                    File dataFile = new File(uploadDir+"/data.txt");
                    multipartUpload.addFilePart("data", dataFile);
                    int numOfImages = 0;

                    try {
                        // Only the first line is read; the number of images comes from it.
                        InputStream inputStream = new FileInputStream(dataFile);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        String dataString = reader.readLine();
                        inputStream.close();

                        // the image count is the trailing number of the first line
                        Pattern p = Pattern.compile("[^0-9]+([0-9]+)$");
                        // For example, a first line ending in "count 12" yields 12. A line of
                        // digits alone does not match, because at least one non-digit must come
                        // before them, so the count stays 0. An empty file gives a null line, the
                        // matcher throws, and the count also stays 0.
                        Matcher m = p.matcher(dataString);
                        if (m.find()) {
                            numOfImages = Integer.parseInt(m.group(1));
                        }
                    } catch (Exception e) {
                        Log.e("", e.getMessage() != null ? e.getMessage() : "null");
                    }

                    for (int i = 0; i < numOfImages; i++) {
                        // Names are "00", the index in two digits, then "+0.jpeg". For example,
                        // index 0 gives "0000+0.jpeg" and index 12 gives "0012+0.jpeg".
                        String path = uploadDir + "/" + String.format(Locale.US, "00%02d+0.jpeg", i);
                        multipartUpload.addFilePart("uploaded_file[]",new File(path));
                    }
                }

                // Read only to fill app_version when the item has none.
                PackageInfo packageInfo = null;
                try {
                    packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e1) {
                }

                String panoramaName = valueOrDefault(item.getName(),  "Untitled");
                // Tags are joined, then each is trimmed and empty ones are dropped by
                // normalizeTags.
                String tags = normalizeTags(valueOrDefault(AppSettings.joinTags(item.getTags()), ""));
                String description = valueOrDefault(item.getDescription(), "");
                String latitude = valueOrDefault("" + item.getLatitude(), "0.0");
                String longitude = valueOrDefault("" + item.getLongitude(), "0.0");
                String altitude = valueOrDefault("" + item.getAltitude(), "0.0");
                String direction = valueOrDefault("" +item.getDirection(), "-1");
                // The capture time is sent as milliseconds since the epoch.
                String cTime = valueOrDefault("" + item.getDate().getTime(), "0");
                String deviceModel = valueOrDefault(item.getDeviceModel(),  Build.MANUFACTURER);
                String deviceOsname = valueOrDefault(item.getDeviceOsName(), "Android");
                String deviceOsversion = valueOrDefault(item.getDeviceOsVersion(), Build.VERSION.RELEASE + ", " + Build.DISPLAY);
                String deviceMachname = valueOrDefault(item.getDeviceMachName(), Build.PRODUCT);
                String deviceHwmodel = valueOrDefault(item.getDeviceHwModel(), Build.MODEL);
                String appVersion = valueOrDefault(item.getAppVersion(), "" + (packageInfo != null ? packageInfo.versionName : "n-a"));
                // Device details are sent as one form field: key=value pairs joined with '&', then
                // Base64-encoded. Base64.DEFAULT breaks the output into lines and ends it with a
                // newline.
                byte[] meta = Base64.encode((
                                "device_model=" + deviceModel +
                                "&device_osname=" + deviceOsname +
                                "&device_osversion=" + deviceOsversion +
                                "&device_machname=" + deviceMachname +
                                "&device_hwmodel=" + deviceHwmodel +
                                "&app_version=" + appVersion).
                                getBytes(), Base64.DEFAULT);

                String metastring = new String(meta);
                // The api_key field is added only for uploads made while signed out.
                if (!AppSettings.signedIn) {
                    multipartUpload.addFormField("api_key", "YOUR_API_KEY");
                }
                multipartUpload.addFormField("pano", panoramaName);
                multipartUpload.addFormField("tags", tags);
                multipartUpload.addFormField("description", description);
                // The upload is sent as private (pub=0) only when the user is signed in and has
                // the private-upload preference; all other uploads send 1.
                if (uploadedPrivate && AppSettings.signedIn) {
                    multipartUpload.addFormField("pub", Integer.toString(0));
                } else {
                    multipartUpload.addFormField("pub", Integer.toString(1));
                }
                multipartUpload.addFormField("lat", latitude);
                multipartUpload.addFormField("lon", longitude);
                multipartUpload.addFormField("altitude", altitude);
                multipartUpload.addFormField("direction", direction);
                multipartUpload.addFormField("ctime", cTime);
                multipartUpload.addFormField("meta", metastring);
                // The bar goes to 50 once all parts are queued and to 100 after the response
                // returns.
                progressDialog.setProgress(50);

                // finish sends the request and returns the response body.
                String response = multipartUpload.finish();
                progressDialog.setProgress(100);

                if (response != null) {
                    Log.e("", "response2: " + response);
                    // A status of "ok" returns the "epid" value. A status of "error" stores the
                    // "error" value for onPostExecute. A missing key throws JSONException, which
                    // the outer catch turns into null.
                    JSONObject resultObject = new JSONObject(response);
                    if (resultObject != null) {
                        status = resultObject.getString("status");
                        if (status != null) {
                            if (status.equals("ok")) {
                                return resultObject.getString("epid");
                            } else if (status.equals("error")) {
                                errorCode = resultObject.getString("error");
                            }
                        }
                    }
                }
                return null;
            } catch (Exception e) {
                Log.e("", e.getMessage() != null ? e.getMessage() : "null");
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String epid) {
            // On success, the link is built from the returned id and saved to url.txt, so the next
            // share of this image skips the upload.
            progressDialog.dismiss();
            HashMap<String, String> infos = new HashMap<String, String>();
            if (epid != null) {
                infos.put("status", "success");
                String shortUrl = "http://short.example/" + epid;
                LinkedHashMap<String, String> urlMap = new LinkedHashMap<String, String>();
                urlMap.put(imagePath, shortUrl);
                Log.e("rmh", "a: " + item.getStorageDir());

                File file = new File(item.getStorageDir());
                // The storage directory is created if needed, so saveUrlMap can create url.txt in
                // it.
                if (!file.exists()) {
                    file.mkdirs();
                }
                saveUrlMap(urlMap, item.getStorageDir() + "/url.txt");

                // Mode 1 is the one started from onActivityResult; any mode other than 1 or 2 only
                // saves the link.
                switch (mode) {
                    case 1:
                        shareUrl(shortUrl);
                        break;
                    case 2:
                        ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("label", shortUrl);
                        clipboardManager.setPrimaryClip(clip);
                        Toast.makeText(getActivity(), R.string.the_url_is_copied_to_your_clipboard, Toast.LENGTH_SHORT).show();
                        break;
                }
            } else {
                infos = new HashMap<String, String>();
                // Without an attached, running activity, nothing is shown, because the Toast and
                // getResources calls need one.
                if (getActivity() == null || getActivity().isFinishing()) {
                } else if (isCancelled()) {
                    infos.put("status", "canceled");
                } else if (errorCode != null) {
                    infos.put("status", errorCode);
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.could_not_establish_a_connection) + " " + errorMessage(errorCode),
                            Toast.LENGTH_SHORT).show();
                } else {
                    infos.put("status", status);
                    Toast.makeText(getActivity(),
                            R.string.could_not_establish_a_connection,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        private String errorMessage(String errorCode) {
            // Maps the ten known server error names to "(error 1)" through "(error 10)"; null or
            // unknown names give an empty string.
            String errorMesssage = "";
            if (errorCode != null) {
                if (errorCode.equals("NO_AUTH")) {
                    errorMesssage = "(error 1)";
                } else if (errorCode.equals("BAD_DATA")) {
                    errorMesssage = "(error 2)";
                } else if (errorCode.equals("NO_UPLOADS")) {
                    errorMesssage = "(error 3)";
                } else if (errorCode.equals("BAD_UPLOAD")) {
                    errorMesssage = "(error 4)";
                } else if (errorCode.equals("MISSING_UPLOAD")) {
                    errorMesssage = "(error 5)";
                } else if (errorCode.equals("INCOMPLETE_REQUEST")) {
                    errorMesssage = "(error 6)";
                } else if (errorCode.equals("BAD_ASP")) {
                    errorMesssage = "(error 7)";
                } else if (errorCode.equals("IMPOSSIBLE_VALUES")) {
                    errorMesssage = "(error 8)";
                } else if (errorCode.equals("BAD_REQUEST")) {
                    errorMesssage = "(error 9)";
                } else if (errorCode.equals("NO_PDIR")) {
                    errorMesssage = "(error 10)";
                } else {
                    errorMesssage = "";
                }
            }
            return errorMesssage;
        }

        // Trims each comma-separated tag and drops empty ones
        private String normalizeTags(String tagString) {
            // For example, " a, ,b ,c," is trimmed, split into "a", " ", "b " and "c" (split drops
            // the trailing empty piece), and rejoined as "a,b,c". Null or empty input is returned
            // unchanged.
            String normalizedString = tagString;
            if (tagString != null && !tagString.isEmpty()) {
                String[] tagArray = tagString.trim().split(",");
                normalizedString = "";
                for (int i = 0; i < tagArray.length; i++) {
                    String trimmedString = tagArray[i].trim();
                    if (!trimmedString.isEmpty()) {
                        normalizedString += (normalizedString.isEmpty() ? "" : ",") + trimmedString;
                    }
                }
            }
            return normalizedString;
        }
    }

    /**
     * Hosts the selection-mode menu and clears the selection when the mode ends.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            MenuInflater inflater = actionMode.getMenuInflater();
            inflater.inflate(R.menu.menu_content, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returns false because the menu does not change after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode actionMode, MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.content_delete:
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.delete_panorama)
                            .setMessage(R.string.are_you_sure)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface di, int which) {
                                    // remove from the highest position down so lower indexes stay valid
                                    Collections.sort(selectedPositions);
                                    // For example, selected positions 5, 1 and 3 are sorted to 1,
                                    // 3, 5 and removed as 5, 3, 1, filling the array in that
                                    // order. Removing 1 first would shift the others to 2 and 4.
                                    String[] panoDirectories = new String[selectedPositions.size()];
                                    // j walks the sorted list down while k fills the array up from
                                    // zero.
                                    for (int j = selectedPositions.size() - 1, k = 0; j >= 0; j--, k++) {
                                        int index = selectedPositions.get(j);
                                        LinkedPanoramaItem item = adapter.removeItem(index);
                                        adapter.notifyItemRemoved(index);
                                        panoDirectories[k] = item.getFilePath();
                                    }
                                    // The flag is cleared before finish(), so onDestroyActionMode
                                    // skips its rebinding loop; the cards it would touch are
                                    // already gone.
                                    selectionMode = false;
                                    selectedPositions.clear();
                                    actionMode.finish();

                                    // Rebinds the visible cards so their captured positions and
                                    // tags match the shortened list.
                                    int firstVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                                    int lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                                    adapter.notifyItemRangeChanged(firstVisibleItem, lastVisibleItem - firstVisibleItem + 1);

                                    DeleteTask deleteTask = new DeleteTask();
                                    deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, panoDirectories);
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .create()
                            .show();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            if (selectionMode) {
                selectionMode = false;
                // The list is copied before clearing it, so the loop still has the old positions
                // while onBindViewHolder already sees no selection.
                ArrayList<Integer> positions = (ArrayList<Integer>) selectedPositions.clone();
                selectedPositions.clear();
                for (int pos : positions) {
                    adapter.notifyItemChanged(pos);
                }
            }
        }
    };

    /**
     * Queries every image in external MediaStore storage and keeps wide JPEGs as panorama items.
     * The cursor is opened on the UI thread in onPreExecute, walked in doInBackground, and the
     * result is handed to the adapter in onPostExecute.
     */
    private class ScanTask extends AsyncTask<Void, Integer, Void> {
        Cursor cursor = null;
        int dataColumn = 0;
        int bucketColumn = 0;
        List<Object> images;
        ArrayList<LinkedPanoramaItem> items;
        boolean paused = false;

        @Override
        protected void onPreExecute() {
            // executeOnExecutor calls onPreExecute on the calling UI thread before returning, so
            // every load trigger sees isLoading at once.
            isLoading = true;
            Uri sUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String[] sProjection = {MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.MIME_TYPE,
                    MediaStore.Images.ImageColumns.SIZE};
            // No selection and no sort order, so every image row is returned;
            // getColumnIndexOrThrow throws if a column is missing.
            cursor = getActivity().getContentResolver()
                    .query(sUri, sProjection, null, null, null);
            dataColumn = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
            bucketColumn = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
            images = new ArrayList<Object>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Kept at least 1 so the percentage never divides by zero.
            double total = cursor.getCount();
            if (total == 0) {
                total = 1;
            }

            double value = 0;
            long sum = 0;
            items = new ArrayList<LinkedPanoramaItem>();
            while (cursor.moveToNext()) {
                // Checked for each row, so a cancelled scan stops early and never reaches the
                // cursor close or the sort.
                if (isCancelled()) {
                    return null;
                }
                // While paused, the loop sleeps in 100 ms steps and still checks for cancellation.
                if (paused) {
                    while (paused) {
                        if (isCancelled()) {
                            return null;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    }

                }
                long time = System.currentTimeMillis();
                String path = cursor.getString(dataColumn);
                String bucket = cursor.getString(bucketColumn);
                // The name is the last path segment; for example, "a/b/pano.jpg" gives "pano.jpg".
                String name = path.split("/")[path.split("/").length - 1];
                LinkedPanoramaItem item = new LinkedPanoramaItem(name, path);
                item.setLabel(bucket);
                item.setSelected(true);
                int rotation = 0;

                try {
                    ExifInterface exif = new ExifInterface(item.getFilePath());
                    // A missing orientation tag gives null, and new Integer(null) throws
                    // NumberFormatException. Mirrored orientations match no case. Both leave
                    // rotation at 0.
                    int orientation = new Integer(exif.getAttribute(ExifInterface.TAG_ORIENTATION)).intValue();
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_NORMAL:
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rotation = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rotation = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rotation = 270;
                            break;
                    }
                } catch (IOException | NumberFormatException e) {
                    // images without a readable orientation tag keep rotation 0
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes only the bounds and MIME type, without allocating pixels. A failed
                // decode leaves the MIME type null, which the check below excludes.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(item.getFilePath(), options);
                int width, height;

                if (rotation == 90 || rotation == 270) {
                    width = options.outHeight;
                    height = options.outWidth;
                    // isRotated is set for 90/270-degree rotations only. The adapter uses it to
                    // swap the width and height it requests.
                    item.setRotated(true);
                } else {
                    width = options.outWidth;
                    height = options.outHeight;
                }
                String mime = options.outMimeType;

                // only wide JPEG images are listed as panoramas
                File file = new File(path);
                // The displayed width must exceed 1.8 times the height. For example, 4000 by 2000
                // gives 2.0 and is kept, while 1920 by 1080 gives about 1.78 and is skipped. A
                // 2000 by 4000 file tagged 90 degrees becomes 4000 by 2000 and is kept.
                if (mime != null && mime.equals("image/jpeg") && width * 1.0 / (height * 1.0) > 1.8) {
                    // The existence check drops MediaStore rows whose file is no longer on disk.
                    if (file.exists()) {
                        item.loadExifData();
                        items.add(item);
                    }
                }
                value++;
                // Rounded and clamped to 0 to 100; for example, row 3 of 8 gives 37.5, which
                // rounds to 38.
                int percent = (int) Math.min(100, Math.max(0, Math.round(value / total * 100)));
                publishProgress(percent);
                sum += System.currentTimeMillis() - time;
            }
            cursor.close();
            // Sorted by the items' natural ordering before onPostExecute hands them to the
            // adapter.
            Collections.sort(items);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Void params) {
            // Cleared first, so a refresh triggered after this point can start a new scan.
            isLoading = false;
            // The list is replaced in full on the UI thread, together with its notification, so
            // entries for files gone from MediaStore disappear.
            adapter.items.clear();
            adapter.items.addAll(items);
            adapter.notifyDataSetChanged();
            refreshLayout.setRefreshing(false);
            refreshLayout.setEnabled(true);
        }
    }
}
