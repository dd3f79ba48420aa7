/*
 * Runs a trash-cleaning screen through a scan phase and then a clear phase, over a static list of
 * clean items. clearState (0 idle, 1 scanning, 2 scanned, 3 clearing, 4 cleared) decides what the
 * button does and shows; it is saved through TrashSettings and read back on create. Scans and
 * clears run on worker threads that hand the controller's handler to each item and post the end
 * state to that handler; the public progress and finish methods then update the screen. The static
 * totalClearSize holds the bytes of the selected or found trash and changes with item checks and
 * progress calls. A media-unmount receiver closes the screen once no storage is left mounted.
 */
package cn.com.melvono.fileexplorer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.org.fileexplorer.DebugLogger;

import java.util.ArrayList;

public class FileClearActivity extends Activity {
    /**
     * Static, so the items and their selected, scanned and size values outlive the activity and
     * are reused on the next create.
     */
    private static ArrayList<FileClearItem> clearItems;
    private TextView totalSizeView;
    private TextView totalInfoView;
    private TextView storageInfoView;
    private ListView clearListView;
    private ClearItemAdapter clearAdapter;
    private Button clearButton;
  
    // 0 idle, 1 scanning, 2 scanned, 3 clearing, 4 cleared
    private int clearState;

    /**
     * Static running total in bytes, shared by every instance; several paths clamp it at 0 after
     * subtracting.
     */
    private static long totalClearSize = 0;

    private MediaUnmountReceiver unmountReceiver;

    static long addTotalSize(long size) {
        totalClearSize += size;
        return totalClearSize;
    }

    static long subtractTotalSize(long size) {
        totalClearSize -= size;
        return totalClearSize;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the state is loaded before updateButtonState reads it, the info views
        // exist before loadClearItems shows the total, and setupList creates clearListView before
        // setupClearButton enables or disables it. The controller gets this activity last.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_clear_activity);
        setupActionBar();

        loadClearState();
        findInfoViews();
        setupList();
        setupClearButton();
        registerUnmountReceiver();

        setupHomeButton();

        FileClearController.getInstance().setClearActivity(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the receiver registration and the controller binding made in onCreate.
        unregisterReceiver(unmountReceiver);
        FileClearController.getInstance().setClearActivity(null);
    }

    private void setupHomeButton() {
        ImageView back = (ImageView) findViewById(R.id.home);
        if (null != back) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }
   

    private void setupActionBar() {
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.action_bar_container);
        StorageUtils.inflateTitleBar(this, frameLayout, R.layout.file_clear_action_bar);
        // A zero delay still defers the title change to a later pass of the main loop, after the
        // inflated title bar is in place.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                ((TextView) findViewById(R.id.path_root)).setText(R.string.file_clear);
            }
        }, 0);
    }

    /**
     * A saved cleared state (4) is reset to idle and saved back, so a new visit starts with the
     * scan button; any other saved state is kept.
     */
    private void loadClearState() {
        clearState = TrashSettings.getInstance(this).getState();

        if (4 == clearState) {
            clearState = 0;
            TrashSettings.getInstance(this).setState(clearState);
        }
    }

    private void findInfoViews() {
        totalSizeView = (TextView) findViewById(R.id.file_total_size);
        totalInfoView = (TextView) findViewById(R.id.file_total_info);
        storageInfoView = (TextView) findViewById(R.id.storage_info);
    }
    
    /**
     * Picks one of four colours by testing the byte count against three rising thresholds, lowest
     * first.
     */
    private void updateSizeColor(long size) {
        DebugLogger.getInstance().info("FileClearActivity", "size:"+size);
        int color;
        // size thresholds in bytes
        if (size < 5.2323944E07F) {
            color = R.color.file_clear_trash_low_text_color;
        } else if (size < 1.04752744E08F) {
            color = R.color.file_clear_trash_mid_text_color;
        } else if (size < 5.2418314E08F) {
            color = R.color.file_clear_trash_high_text_color;
        } else {
            color = R.color.file_clear_trash_higher_text_color;
        }
        totalSizeView.setTextColor(getResources().getColor(color));
    }

    /**
     * Shows the formatted total, colours it by size, and puts msg in the storage line; an empty
     * msg blanks that line.
     */
    private void setClearInfo(String msg, long size) {
        DebugLogger.getInstance().info("FileClearActivity", "setClearInfo size:"+size);
        totalSizeView.setText(formatSize(size));
        updateSizeColor(size);
        storageInfoView.setText(msg);
    }

    private void setupList() {
        clearListView = (ListView)findViewById(R.id.file_clear_list);
        clearListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Ignores a click when the list has not been built or the position lies past its
                // end.
                if(null == clearItems || position >= clearItems.size()){
                    return;
                }
                
                final FileClearItem item = clearItems.get(position);
                item.toggleSelection(new FileClearItem.SelectListener() {
                    
                    @Override
                    public void onSelectChanged(boolean isCheck) {
                        ImageView imageView = (ImageView)view.findViewById(R.id.item_checkbox);
                        int resId = isCheck ? R.drawable.btn_check_on_holo_light_normal
                                : R.drawable.btn_check_off_holo_light_normal;
                        imageView.setImageResource(resId);
                        view.invalidate();
                        DebugLogger.getInstance().info("FileClearActivity", "onItemClick isCheck:"+isCheck+",item.scanned:"+item.scanned+",size:"+item.totalSize);
                        // Unchecking subtracts the item's size. Checking an item that is not
                        // marked scanned resets the whole screen to the scan state instead of
                        // adding a size that has not been scanned.
                        if(!isCheck){
                            FileClearActivity.subtractTotalSize(item.totalSize);
                           
                        } else {
                            if(!item.scanned){
                                resetToScan();                               
                                return;
                            }
                            FileClearActivity.addTotalSize(item.totalSize);
                            
                        }
                        // Clamps the total at 0, since unchecking can subtract more than the total
                        // holds.
                        if(totalClearSize < 0){
                            totalClearSize = 0;
                        }
                        setClearInfo("", totalClearSize);
                        
                        
                        updateButtonEnabled();
                    }
                });
            }
        });

        loadClearItems();
        clearAdapter = new ClearItemAdapter(this,R.layout.file_clear_item,clearItems);
        clearListView.setAdapter(clearAdapter);
    }
    /**
     * Resets the total, then rebuilds it from the selected items. The first call creates the four
     * items in a fixed order; later calls keep the static list and only rebind each item to this
     * activity.
     */
    private void loadClearItems() {
        totalClearSize = 0;
        if (null == clearItems) {
            
            DebugLogger.getInstance().verbose("FileClearActivity", "getFileClearFileInfo new FileClearInfo list ");
            clearItems = new ArrayList<FileClearItem>();
           
            FileClearItem cacheTrash = new FileClearItem.CacheTrashItem(this);
            clearItems.add(cacheTrash);
            if(cacheTrash.selected) {
                totalClearSize += cacheTrash.totalSize;
            }
          
            FileClearItem unloadTrash = new FileClearItem.UnloadTrashItem(this);
            clearItems.add(unloadTrash);
            if(unloadTrash.selected) {
                totalClearSize += unloadTrash.totalSize;
            }
            FileClearItem adverTrash = new FileClearItem.AdverTrashItem(this);
            clearItems.add(adverTrash);
            if(adverTrash.selected) {
                totalClearSize += adverTrash.totalSize;
            }
            FileClearItem apkTrash = new FileClearItem.ApkTrashItem(this);
            clearItems.add(apkTrash);
            if(apkTrash.selected) {
                totalClearSize += apkTrash.totalSize;
            }
           }else {
               for(FileClearItem item : clearItems){
                   if(null != item){
                       item.setContext(this);
                       if(item.selected) {
                           totalClearSize += item.totalSize;
                       }
                   }
               }
           }
     setClearInfo("", totalClearSize);
    }

    private void setupClearButton() {
        clearButton = (Button)findViewById(R.id.button_file_clear);
        updateButtonState();
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // States 1 and 3 ignore clicks, and updateButtonState disables the button in them
                // anyway.
                switch (clearState) {
                    case 0:
                        startScan();
                        break;
                    case 2:
                        startClear();
                        break;
                    case 4:
                        finish();
                        break;
                    case 1:
                        break;
                    case 3:
                        break;
                }
            }
        });
    }

    /**
     * In state 2 the button is enabled only with a nonzero total; with a total of 0 the list and
     * items are left as they were. Any unknown state falls back to updateButtonEnabled.
     */
    private void updateButtonState() {
        switch (clearState) {
            case 0:
                clearButton.setText(R.string.file_clear_action_scan);
                clearButton.setEnabled(true);
                if(null != clearAdapter) {
                    clearAdapter.setItemsEnabled(true);
                }
                clearListView.setEnabled(true);
                break;
            case 1:
                clearButton.setText(R.string.file_clear_action_scaning);
                clearButton.setEnabled(false);
                if(null != clearAdapter) {
                    clearAdapter.setItemsEnabled(false);
                }
                clearListView.setEnabled(false);
                break;
            case 2:
                clearButton.setText(R.string.file_clear_action_clear);
                if(0 != totalClearSize){                    
                    clearButton.setEnabled(true);
                    if(null != clearAdapter) {
                        clearAdapter.setItemsEnabled(true);
                    }
                    clearListView.setEnabled(true);
                }else {
                    clearButton.setEnabled(false);
                }               
                break;
            case 3:
                clearButton.setText(R.string.file_clear_action_clearing);
                clearButton.setEnabled(false);
                if(null != clearAdapter) {
                    clearAdapter.setItemsEnabled(false);
                }
                clearListView.setEnabled(false);
                break;
            case 4:
                clearButton.setText(R.string.file_clear_action_finish);
                clearButton.setEnabled(true);
                if(null != clearAdapter) {
                    clearAdapter.setItemsEnabled(true);
                }
                clearListView.setEnabled(true);
                break;
            default:
                updateButtonEnabled();
                break;
        }
    }

    private void startScan() {
        // The state is set on the UI thread before the worker starts, so the button and list are
        // locked for the whole scan.
        clearState = 1;
        updateButtonState();

        Thread scanThread = new Thread() {
            public void run() {
               
                Handler handle = FileClearController.getInstance().getHandler();
                scanAll(handle);
               

                // Posts state 2 to the controller's handler once every item has scanned, in list
                // order.
                sendState(2);              
            }
        };
        scanThread.start();
    }

    private void scanAll(Handler handle) {
       
        // Runs on the worker thread; every item gets the same handler for its reports.
        for(int i = 0;i < clearItems.size();i++){
            clearItems.get(i).scan(handle);
        }
        
    }

    private void startClear() {
        // Locks the button and list before the worker starts; the worker posts state 4 after
        // clearAll returns.
        clearState = 3;
        updateButtonState();

        Thread clearThread = new Thread() {
            public void run() {
              

                Handler handle = FileClearController.getInstance().getHandler();
                clearAll(handle);
             

                sendState(4);
            }
        };
        clearThread.start();
    }

    private void stopAll() {
        
        
        // Called only while scanning or clearing; asks each item to cancel.
        for(int i = 0;i < clearItems.size();i++){
            clearItems.get(i).cancel();
        }
        
    }

    /**
     * Each selected item's paths are gathered before its clean call. All files are then deleted in
     * one call after the loop.
     */
    private void clearAll(Handler handle) {
       
        ArrayList<String> files = new ArrayList<String>();
        
        for(int i = 0;i < clearItems.size();i++){
            if (clearItems.get(i).selected) {
                files.addAll(clearItems.get(i).getPaths());
            }
            // clean is called on every item, whether selected or not.
            clearItems.get(i).clean(handle);
        }
        
        
        String[] allPaths = new String[files.size()];
        files.toArray(allPaths);
        // The files gathered from all selected items are removed in a single call, after every
        // item's clean has run.
        FileUtils.deleteFiles(this, allPaths, null);
    }

    /**
     * The state value becomes the message's what; nothing is sent when the controller has no
     * handler.
     */
    private void sendState(int state) {
        Handler handle = FileClearController.getInstance().getHandler();
        if (null != handle) {
            Message msg = handle.obtainMessage(state);
            handle.sendMessage(msg);
        }
    }
    /**
     * Grows the total by each found file's length and refreshes the list so that item sizes
     * redraw.
     */
    public void onScanProgress(String message, long fileLen){
        totalClearSize += fileLen;
        setClearInfo(getString(R.string.file_clear_scan_info)+message, totalClearSize);
        clearAdapter.notifyDataSetChanged();
    }
    /**
     * Lowers the total by each removed file's length, clamping at 0.
     */
    public void onClearProgress(String message, long fileLen){
        totalClearSize -= fileLen;
        if(totalClearSize < 0){
            totalClearSize = 0;
        }
        setClearInfo(getString(R.string.file_clear_clear_info)+message, totalClearSize);
        clearAdapter.notifyDataSetChanged();
    }
    /**
     * The next state follows the trash size stored in TrashSettings, not totalClearSize: above 0
     * leads to scanned (2), otherwise straight to cleared (4).
     */
    public void onScanFinished(){
        if (TrashSettings.getInstance(this).getTrashSize() > 0) {
            clearState = 2;
            showToast(R.string.file_clear_notice_scan_finish);
        } else {
            clearState = 4;
            showToast(R.string.file_clear_notice_ok);
        }

        TrashSettings.getInstance(this).setState(clearState);    
        clearAdapter.notifyDataSetChanged();
        updateButtonState();
        storageInfoView.setText("");
        // Marks selected items as scanned. Checking one of them later then re-adds its size
        // without forcing a rescan.
        updateScanStatus(true);
    }

    public void onClearFinished() {

        // Saves the cleared state, so the next onCreate resets it to idle through loadClearState.
        clearState = 4;
        TrashSettings.getInstance(this).setState(clearState);
        updateButtonState();
        setClearInfo("", totalClearSize);
        showToast(R.string.file_clear_notice_clear_finish);
        // Clears the scanned flags, so re-checking any item forces a new scan.
        updateScanStatus(false);
    }

    private void showToast(int res) {
        Toast.makeText(getApplicationContext(), res, Toast.LENGTH_SHORT).show();
    }

    /**
     * Chooses KB, MB or GB by size, shows a whole number once the value reaches 100 units and one
     * decimal below that, and also writes the unit into totalInfoView. For 2048 bytes the unit is
     * 1024, and 2048 is below 100 units, so the text is 2.0 with KB.
     */
    private String formatSize(long size) {
        float unit;
        String unitStr;
        if (size < 1.048576E06F) {
            unit = 1024.0F;
            unitStr = "KB";
        } else if (size < 1.0737418E09F) {
            unit = 1.048576E06F;
            unitStr = "MB";
        } else {
            unit = 1.0737418E09F;
            unitStr = "GB";
        }
        String rst = "";
        if (size >= 100 * unit) {
            rst = String.format("%d", (int)(size / unit));
        } else {
            rst = String.format("%1$.1f", size / unit);
        }
        if (null != totalInfoView) {
            totalInfoView.setText(getResources().getString(R.string.file_clear_trash_unit, unitStr));
        }
        return rst;
    }

    /**
     * Disables the button when the adapter has no items, or in the scanned state with a total of
     * 0; otherwise enables it.
     */
    private void updateButtonEnabled() {
        boolean scanned = clearAdapter.getItemCount() != 0;
        if (!(scanned && (0 != totalClearSize || 2 != clearState))) {
            clearButton.setEnabled(false);
        } else {
            clearButton.setEnabled(true);
        }
    }

    private void registerUnmountReceiver() {
        unmountReceiver = new MediaUnmountReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry a file URI, so the filter needs the file scheme to match them.
        filter.addDataScheme("file");
        registerReceiver(unmountReceiver, filter);
    }

    private class MediaUnmountReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DebugLogger.getInstance().verbose("FileClearActivity","received broadcast: " + action.toString());
            if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                exitIfNoStorage();
            }
        }
    }

    private void exitIfNoStorage() {
        // Exits only once no storage remains mounted, first cancelling any scan or clear in
        // progress.
        if (StorageUtils.getMountedStorageCount() == 0) {
            if (1 == clearState || 3 == clearState) {
                stopAll();
            }
            finish();
        }
    }

    private void resetSizes(){
        // Zeroes every item's size and redraws the list; the total is reset separately by the
        // caller.
        for(FileClearItem item : clearItems){
            if(null != item){
                item.totalSize = 0;
            }
        }
        clearAdapter.notifyDataSetChanged();
    }
    
    private void updateScanStatus(boolean isScanned) {
        DebugLogger.getInstance().info("FileClearActivity", "updateScanStatus isScanned:"+isScanned);
        // With true, only selected items are marked scanned and the rest are cleared; with false,
        // every item is cleared.
        for(FileClearItem info : clearItems){
            if(null != info){
                DebugLogger.getInstance().info("FileClearActivity", "updateScanStatus info.isSelected:"+info.selected);
                if(isScanned && info.selected){
                    info.scanned = true;
                } else {
                    info.scanned = false;
                }
            }
        }
    }

    /**
     * Returns to idle and saves that state, zeroes the total and every item's size, and clears the
     * scanned flags, so the user must scan again.
     */
    private void resetToScan() {
        clearState = 0;
        TrashSettings.getInstance(this).setState(clearState);
        updateButtonState();
        totalClearSize = 0;
        setClearInfo("", totalClearSize);
        updateScanStatus(false);
        resetSizes();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The action-bar home item finishes the activity, as the back image does.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else {
            return false;
        }
    }
}
