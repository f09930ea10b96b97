/*
 * Binds GFile items into recycled card views for a grid or list, with one of several layouts per
 * item. getView works out each item's view kind from the adapter-wide viewType and the item's own
 * flags, and keeps it in fields that getNewView, mustCreateNewView and createView read. It then
 * fills in the name, selection state, description and progress bar. When the recycled item reports
 * a change, it sets the icon and queues a GFileThumbRunnable whose callback installs the thumbnail
 * bitmap. Card clicks go to the enclosing AdapterView's item-click listener, and clicks on the
 * options icon go to the OnOptionsItemClickListener.
 */
package com.zalvotec.AnyFileManager.adapter;

import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvelin.appsupport.adapter.worker.WorkerThread;
import com.solvelin.appsupport.adapter.worker.thumbnail.ThumbnailArrayAdapter;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.RH;
import com.solvelin.appsupport.helper.IS;
import com.google.android.material.card.MaterialCardView;
import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.activity.AnyActivity;
import com.zalvotec.AnyFileManager.data.AppGFile;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.data.GFileRecycledItem;
import com.zalvotec.AnyFileManager.data.LibraryGFile;
import com.zalvotec.AnyFileManager.data.ProcessGFile;
import com.zalvotec.AnyFileManager.document.GFileThumbRunnable;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class GFileAdapter<T extends GFile> extends ThumbnailArrayAdapter<T, GFileRecycledItem<T>> {
    AnyActivity activity;
    protected List<T> items;

    protected LayoutInflater mInflater;
    /**
     * Adapter-wide layout choice ("tile", "thumb", "list"); each item's actual layout kind is
     * derived from it in getView.
     */
    protected String viewType = "tile";
    protected String groupBy = "parent";

    /**
     * Per-item layout kind for the item currently being bound; getView sets it before fetching a
     * recycled view so that getNewView and mustCreateNewView see this item's kind.
     */
    String itemViewType = "tile";
    /**
     * True while binding the "empty" placeholder item; createView then skips looking up the card,
     * icon, progress and options views.
     */
    boolean isEmptyItem = false;

    public interface OnOptionsItemClickListener {
        void onOptionsItemClick(int position);
    }

    OnOptionsItemClickListener onOptionsItemClickListener;

    public GFileAdapter(final AnyActivity activity, WorkerThread workerThread, final List<T> items, OnOptionsItemClickListener onOptionsItemClickListener) {
        super(activity, R.layout.item_tile, workerThread, items);
        this.items = items;
        mInflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.onOptionsItemClickListener = onOptionsItemClickListener;
    }
    public GFileAdapter(final AnyActivity activity, WorkerThread workerThread, final List<T> items) {
        this(activity, workerThread, items, null);
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public void setGroupBy(String groupBy) {
        this.groupBy = groupBy;
    }

    @Override
    protected int getDefaultThumbSizeX() {
        // The default thumbnail box keeps a 4:3 ratio (96 by 72 before DIM.px).
        return DIM.px(activity, 96);
    }

    @Override
    protected int getDefaultThumbSizeY() {
        return DIM.px(activity, 72);
    }

    //---------------------------------------

    @Override
    public int getCount() {
        return (items != null) ? items.size() : 0;
    }

    @Override
    public T getItem(int location) {
        // Out-of-range positions yield null rather than an exception; getView turns that null into
        // an Error.
        if ((location < 0) || (location >= getCount())) return null;
        return items.get(location);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an id does not follow an item when the list is reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        T item = getItem(position);
        if (item == null) throw new Error("item=" + item);

            // Reset on every call so the previous item's kind does not carry over to this one.
            itemViewType=viewType;
        isEmptyItem=false;

        // A path of "empty" marks the placeholder row. Progress entries get their own layout, and
        // drives in tile or thumb mode get the *_progress variants; a drive in list mode keeps the
        // list layout.
        if (item.path.equals("empty")){
            isEmptyItem=true;
            itemViewType="empty";
        }
        else
        if (item.conType.equals("progress")) itemViewType = "progress";
        else if (item.isDrive) {
            if (viewType.equals("tile")) itemViewType = "tile_progress";
            if (viewType.equals("thumb")) itemViewType = "thumb_progress";
        }

        GFileRecycledItem recycledView = getRecycledItemView(convertView, position);
        View convertView2 =recycledView.itemRootLayout;
        if (recycledView == null) throw new Error("invalid recycledView=" + recycledView);
        if (convertView2 == null) throw new Error("invalid convertView=" + convertView2);

        // Read before binding so the icon and thumbnail work below runs only when the recycled
        // holder reports a change.
        boolean itemChanged = recycledView.itemHasChanged;

        // focus is a one-shot request: it is cleared at once, and the card is made focusable in
        // touch mode just long enough to take focus, then put back.
        if (item.focus) {
            item.focus = false;
            recycledView.materialCardView.setFocusableInTouchMode(true);
            recycledView.materialCardView.requestFocus();
            recycledView.materialCardView.setFocusableInTouchMode(false);
            D.w("position=" + position);
        }

        recycledView.nameTextView.setText(item.name);

        updateBackground(recycledView);


        // The placeholder only shows its name and background, so the description, options and icon
        // work is skipped.
        if (!isEmptyItem) {
            updateCommentAndProgress(recycledView, itemViewType);

            if (recycledView.optionsImageView != null) {
                recycledView.optionsUncheckedImageView.setVisibility(item.selected ? View.GONE : View.VISIBLE);
                // The listener is set again on every bind because it captures this call's
                // position, and a recycled view may now show another item.
                recycledView.optionsImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onOptionsItemClickListener != null)
                            onOptionsItemClickListener.onOptionsItemClick(position);
                    }
                });
            }

            if (itemChanged) {
                updateIcon(recycledView, itemViewType);
                // The callback runs after the thumbnail runnable has filled
                // recycledView.thumbnailBitmap; it sizes the icon view to the thumbnail box and
                // shows the bitmap.
                runTask(recycledView, new GFileThumbRunnable(activity, recycledView, getThumbSizeX(), getThumbSizeY(),
                        new Runnable() {
                            @Override
                            public void run() {
                                // set thumbnail size and bitmap
                                AH.setWHinPx(recycledView.iconImageView, getThumbSizeX(), getThumbSizeY());
                                recycledView.iconImageView.setMaxHeight(thumbSizeY);
                                recycledView.iconImageView.setImageBitmap(recycledView.thumbnailBitmap);
                            }

                        }));
            }
        }
        return convertView2;
    }

    @Override
    public GFileRecycledItem<T> getNewRecycledItem() {
        return new GFileRecycledItem<T>();
    }

    public android.view.View getNewView(GFileRecycledItem<T> recycledView) {

        final View view = createView(recycledView, itemViewType, isEmptyItem);
        recycledView.viewType = itemViewType;

        return view;
    }

    @Override
    public boolean mustCreateNewView(GFileRecycledItem<T> recycledView) {
        // A holder with no recorded kind is never rebuilt here; a mismatch between the recorded
        // kind and the current item's kind forces a fresh view, since layouts differ in which
        // child views they contain.
        if (recycledView.viewType == null) return false;
        if (!recycledView.viewType.equals(itemViewType)) return true;
        return false;
    }

    @Override
    protected GFileRecycledItem<T> getRecycledItemView(View convertView, final int position) {
        final GFileRecycledItem holder = super.getRecycledItemView(convertView, position);

        // Empty-item holders have no card, so they get no click handling.
        if (holder.materialCardView != null) {
            holder.materialCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Walks up from the item root to the AdapterView. The sticky grid adds a
                    // wrapper level, so a non-AdapterView parent is skipped once.
                    View item = (View) holder.itemRootLayout.getParent();
                    if (!(item instanceof AdapterView)) // the sticky grid wraps each item in a view of its own
                        item = (View) item.getParent();
                    long id = ((AdapterView) item).getItemIdAtPosition(position);
                    if (item instanceof StickyGridHeadersGridView) {
                        StickyGridHeadersGridView gridView = (StickyGridHeadersGridView) item;
                        // the listener the grid was given (the grid's own listener would translate position again)
                        try {
                            ((AdapterView.OnItemClickListener) RH.getField(StickyGridHeadersGridView.class, gridView, "mOnItemClickListener")).onItemClick(null,
                                v, position, id);
                        } catch (ReflectiveOperationException e) {
                            // A failed lookup of the grid's listener is rethrown unchecked, so the
                            // click fails visibly instead of being dropped.
                            throw new RuntimeException(e);
                        }
                    } else {
                        ((AdapterView) item).getOnItemClickListener().onItemClick(null,
                                v, position, id);
                    }
                }
            });
        }

        return holder;
    }

    @Override
    protected boolean itemHasTask(GFileRecycledItem<T> recycledItem) {
        T item = recycledItem.item;
        // Thumbnails are loaded only in the "thumb" layout and only for items that have an icon
        // view and are not app, process, library or connection entries; everything else keeps its
        // static icon.
        if (recycledItem.iconImageView == null
                || item instanceof AppGFile
                || item instanceof ProcessGFile
                || item instanceof LibraryGFile
                || item.isConnection
                || !recycledItem.viewType.equals("thumb")
        ) return false;
        return true;
    }

    protected void updateIcon(final GFileRecycledItem<T> recycledItem, String viewType) {
        final T item = recycledItem.item;

        if (recycledItem.iconImageView != null) {

            if (this.viewType.equals("thumb")) {
                AH.setWH(recycledItem.iconImageView, 32, 32);

                recycledItem.nameTextView.setVisibility(View.VISIBLE);
            }

// load icon
            Object icon = item.getIcon(activity);
            if (icon instanceof Drawable) recycledItem.iconImageView.setImageDrawable((Drawable) icon);
            else if (icon instanceof Integer) {
                try {
                    recycledItem.iconImageView.setImageResource((Integer) icon);
                } catch (Throwable e) {
                    // If the resource cannot be set, the error is logged and a generic error icon
                    // is shown instead, so one bad icon does not break binding of the list.
                    D.w("ERROR setting icon for item=" + item + ", item.iconAttrId=" + AH.getResourceInfo(activity, item.iconResId));
                    e.printStackTrace();
                    // backup
                    recycledItem.iconImageView.setImageResource(R.drawable.baseline_error_24);
                }
            } else recycledItem.iconImageView.setImageResource(0);

            // Hidden items are drawn at alpha 50 of 255 (about 20% opaque); others are restored to
            // full opacity because views are recycled.
            if (item.isHidden)
                recycledItem.iconImageView.setAlpha((int) 50);
            else
                recycledItem.iconImageView.setAlpha((int) 255);

        }
    }

    protected void updateBackground(final GFileRecycledItem<T> recycledItem) {
        T item = recycledItem.item;

                // The card's checked state mirrors item.selected on every bind, so recycled cards
                // do not keep another item's selection.
                if (recycledItem.materialCardView != null) recycledItem.materialCardView.setChecked(recycledItem.item.selected);

    }

    long getProgress(GFile item) {
     // With sett_show_free_space set, the shown figure is total minus progress; for example total
     // 100 and progress 30 show 70.
     return  sett_show_free_space ? item.total - item.progress : item.progress;
    }

    public boolean sett_show_free_space;

    protected void updateCommentAndProgress(final GFileRecycledItem<T> recycledItem, String viewType) {
        T item = recycledItem.item;

        // The bar is hidden first; only the progress and drive branches below go on to
        // updateProgress.
        if (recycledItem.progressBar != null) recycledItem.progressBar.setVisibility(View.GONE);
        // List layouts have no description view, and in list mode the method returns before
        // touching the bar further.
        if (recycledItem.descrTextView == null) return;
        if (viewType.equals("list")) return;

        // Explicit info text overrides every type-specific description below.
        if (item.info != null) {
            recycledItem.descrTextView.setText(item.info);
            return;
        }

        if (item instanceof LibraryGFile) {
            recycledItem.descrTextView.setText(R.string.t_Library);
            return;
        }
        if (item instanceof AppGFile) {
            recycledItem.descrTextView.setText(item.info);
            return;
        }
        if (item instanceof ProcessGFile) {
            recycledItem.descrTextView.setText(getFileSize(item.length()));
            return;
        }

        if (item.isConnection) {
            recycledItem.descrTextView.setText(item.conType);
            return;
        }

// conType=progress
        if (item.conType.equals("progress")) {
            // With a known total, the text reads shown-amount/total, e.g. "70/100" in IS.fileSize
            // form; with no total, the text is cleared and the bar goes indeterminate.
            if (item.total > 0) {
                recycledItem.descrTextView.setText(IS.fileSize(getProgress(item)) + "/" + IS.fileSize(item.total));
                updateProgress(recycledItem);
            }
            else {
                recycledItem.descrTextView.setText("");
                if (recycledItem.progressBar != null) updateProgress(recycledItem);
            }
            return;
        }

        if (item.isDrive) {
            if (item.total > 0) {
                recycledItem.descrTextView.setText(IS.fileSize(getProgress(item)) + "/" + IS.fileSize(item.total));
                updateProgress(recycledItem);
            }
            else {
                recycledItem.descrTextView.setText("");
                if (recycledItem.progressBar != null) updateProgress(recycledItem);
            }
            return;
        }


// file
        if (item.isDir) {
            // Directories show either their link target (the canonical path) or the plain folder
            // label; sizes are shown only for regular files.
            if (item.isFolderLink()) {
                recycledItem.descrTextView.setText(
                        activity.getString(R.string.t_Link_to) + " " + item.canonicalPath);
            }
            else {
                recycledItem.descrTextView.setText(R.string.t_Folder);
            }

            return;
        }
        recycledItem.descrTextView.setText(getFileSize(item.length()));
    }

    protected View createView(GFileRecycledItem recycledItem, String itemViewType, boolean isEmptyItem) {
        View recyclerView;

        // Each kind maps to its own layout; "list" and any unrecognised kind fall through to
        // item_list. Inflating with a null parent leaves layout params to the containing view.
        if (itemViewType.equals("empty")) recyclerView = LayoutInflater.from(this.activity).inflate(R.layout.item_empty, null);
        else
        if (itemViewType.equals("progress")) recyclerView = LayoutInflater.from(this.activity).inflate(R.layout.item_processing, null);
        else
        if (itemViewType.equals("thumb")) recyclerView = LayoutInflater.from(this.activity).inflate(R.layout.item_thumb, null);
        else
        if (itemViewType.equals("thumb_progress")) recyclerView = LayoutInflater.from(this.activity).inflate(R.layout.item_thumb_progress, null);
        else
        if (itemViewType.equals("tile")) recyclerView = LayoutInflater.from(this.activity).inflate(R.layout.item_tile, null);
        else
        if (itemViewType.equals("tile_progress")) recyclerView = LayoutInflater.from(this.activity).inflate(R.layout.item_tile_progress, null);
        else recyclerView = LayoutInflater.from(this.activity).inflate(R.layout.item_list, null);

        recycledItem.nameTextView = (TextView) recyclerView.findViewById(R.id.filename);
        recycledItem.itemContentLayout = (ViewGroup) recyclerView.findViewById(R.id.vw1);
        recycledItem.itemRootLayout = recyclerView.findViewById(R.id.item);
        // Empty-item layouts leave the card, icon, progress and options fields unset, which is why
        // later steps check them for null.
        if (!isEmptyItem) {
            recycledItem.materialCardView = (MaterialCardView) recyclerView.findViewById(R.id.materialCardView);
            recycledItem.iconImageView = (ImageView) recyclerView.findViewById(R.id.fileicon);
            recycledItem.progressBar = (ProgressBar) recyclerView.findViewById(R.id.graph);

            if (!itemViewType.equals("list")) {
                recycledItem.descrTextView = (TextView) recyclerView.findViewById(R.id.filedescr);
            }
            recycledItem.optionsImageView = recyclerView.findViewById(R.id.optionsImageView);
            recycledItem.optionsUncheckedImageView = (ImageView) recyclerView.findViewById(R.id.optionsUncheckedImageView);
        }

        return recyclerView;
    }

    void updateProgress(GFileRecycledItem<T> recycledItem) {
        if (recycledItem.progressBar != null) {
            T item = recycledItem.item;

            // A non-positive total cannot give a ratio, so the bar is shown as indeterminate
            // instead of dividing by zero.
            if (item.total <= 0) {
                recycledItem.progressBar.setIndeterminate(true);
                return;
            }
            recycledItem.progressBar.setIndeterminate(false);
            // perc is the unused share in thousandths, and the bar shows its complement. For
            // example, total 200 and progress 50 give perc 750 and a bar at 250 of 1000.
            int perc = Math.round((float) (item.total - item.progress) / (float) item.total * 1000);
            recycledItem.progressBar.setMax(1000);
            recycledItem.progressBar.setProgress(1000 - perc);
        }
    }

    float getPx(float dp, int mode) {
        // Converts a value in the given TypedValue unit (such as COMPLEX_UNIT_DIP) to pixels using
        // the activity's display metrics.
        return TypedValue.applyDimension(mode, dp,
                activity.getResources().getDisplayMetrics());
    }

    public String getFileTime(long fileTime) {
        String format = "yyyy-MM-dd HH:mm:ss";
        // Formats a millisecond timestamp in the default locale and time zone, e.g. "2024-01-31
        // 13:05:00".
        SimpleDateFormat dformat = new SimpleDateFormat(format);
        Date date = new Date(fileTime);
        return dformat.format(date);
    }

    public String getFileSize(long fileSize) {

        // Units step by 1024 with two decimals above bytes. For example, 1536 gives "1.50 K" and
        // 3145728 gives "3.00 M"; sizes under 1024, including negatives, print as raw bytes such
        // as "512 B".
        DecimalFormat df = new DecimalFormat("#.00");
        StringBuffer sb = new StringBuffer();

        if (fileSize < 1024L) {
            sb.append(fileSize).append(" B");
        } else if (fileSize < (1024L * 1024L)) {
            double value = (double) fileSize / 1024.0d;
            sb.append(df.format(value)).append(" K");
        } else if (fileSize < (1024L * 1024L * 1024L)) {
            double value = (double) fileSize / 1048576.0d;
            sb.append(df.format(value)).append(" M");
        } else {
            double value = (double) fileSize / 1073741824.0d;
            sb.append(df.format(value)).append(" G");
        }
        return sb.toString();
    }

}
