/*
 * Grid adapter for the sticky-header grid: it reuses GFileAdapter's item binding and adds section
 * headers. getHeaderId works out each item's section from groupBy ("name", "type", "size", or the
 * parent by default), and getHeaderView writes a matching label built from the same fields.
 * Clicking a header hands that header's item to onHeaderClickListener. It also sets item content
 * heights per view type and scales drive progress bars against the largest drive total.
 */
package com.zalvotec.AnyFileManager.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvelin.appsupport.adapter.worker.WorkerThread;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.activity.AnyActivity;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.data.GFileRecycledItem;
import com.zalvotec.AnyFileManager.helper.F;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.List;
import java.util.Locale;

public class GridAdapter extends GFileAdapter<GFile> implements StickyGridHeadersSimpleAdapter {
    Runnable1<GFile> onHeaderClickListener;

    public GridAdapter(AnyActivity activity, WorkerThread workerThread, List<GFile> files, Runnable1<GFile> onHeaderClickListener, OnOptionsItemClickListener onOptionsItemClickListener) {
        super(activity, workerThread, files, onOptionsItemClickListener);
        this.onHeaderClickListener = onHeaderClickListener;
    }

    @Override
    public long getHeaderId(int position) {
        GFile f = getItem(position);
        // Items are first separated by groupIndex, in steps of 10000, then by a per-group key. The
        // else only pairs with the size test, so name and type grouping also add the parent name's
        // hash. For size grouping, groupIndex 2 and fileSize 5000 give 20000 + 12 = 20012.
        long ret = f.groupIndex * 10000;
        if (groupBy.equals("name")) {
            ret += f.name.toUpperCase(Locale.US).charAt(0);
        }
        if (groupBy.equals("type")) {
            ret += f.type.hashCode();
        }
        if (groupBy.equals("size")) ret += (long) getPower(2, f.fileSize);
        else ret += f.parentName.hashCode();
        return ret;
    }


    static public double getPower(double base, double x) {
        // Zero returns 0 instead of the negative infinity Math.log would give; a size of 1 also
        // yields 0.
        if (x == 0) return 0;
        return Math.log(x) / Math.log(base);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderRecycledView holder;

        // Standard holder pattern: the holder lives in the view's tag, so the click listener reads
        // the item bound to that header at click time, not at creation.
        if (convertView == null) {
//inflate layout for section separator
            convertView = mInflater.inflate(R.layout.item_header, parent, false);
            holder = new HeaderRecycledView();
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HeaderRecycledView rv = (HeaderRecycledView) v.getTag();
                    D.w("position=" + rv.position);
                    D.w("rv.item.getClass()=" + rv.item.getClass());
                    D.w("rv.item.path=" + rv.item.path);
                    onHeaderClickListener.run(rv.item);
                }
            });
            holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);

        } else {
            holder = (HeaderRecycledView) convertView.getTag();
        }

        GFile f = getItem(position);
        holder.item = f;
        holder.position = position;
        String parentName;
        // A custom parent name wins, and absolute paths or URL-like names are shown as is. Other
        // names are looked up with F.t under "t_" plus the name, and if that throws, the raw name
        // is used.
        if (f.parentNameCustom != null && f.parentNameCustom.length() > 0)
            parentName = f.parentNameCustom;
        else if (f.parentName.startsWith("/") || f.parentName.indexOf("://") > -1)
            parentName = f.parentName;
        else {
            try {
                parentName = F.t(activity, "t_" + f.parentName);
            } catch (Throwable e) {
                parentName = f.parentName;
            }
        }

        String sTemp;
        //header value
        if (groupBy.equals("name")) {
            sTemp = F.t(activity, R.string.t_X_in_Y, f.name.toUpperCase(Locale.US).substring(0, 1), parentName);
        } else if (groupBy.equals("type")) {
            // Types longer than three characters are pluralised, e.g. "entry" becomes "entries";
            // short ones such as "pdf" become "pdf files".
            sTemp = (f.type.length() > 3 ? getPlural(f.type) : f.type + " files");
            sTemp = F.t(activity, R.string.t_X_in_Y, sTemp, parentName);
        } else if (groupBy.equals("size")) {
            // The size header rounds down to a power of two, e.g. 5000 bytes becomes 2^12 = 4096
            // and "4.00 K files", matching the key from getHeaderId.
            sTemp = getFileSize((long) Math.pow(2, (long) getPower(2, f.fileSize))) + " files";
            sTemp = F.t(activity, R.string.t_X_in_Y, sTemp, parentName);
        } else {
            sTemp = parentName;
        }
        holder.textView.setText(sTemp);
        return convertView;
    }

    String getPlural(String str) {
        if (str.endsWith("y")) //like entry, entries
            return str.substring(0, str.length() - 1) + "ies";
        else //like app, apps
            return str + "s";
    }

    protected class HeaderRecycledView {
        public int position;
        public GFile item;
        public TextView textView;
    }

    protected void updateBackground(final GFileRecycledItem<GFile> recycledItem) {
        super.updateBackground(recycledItem);

        int dp;

        // Content height is fixed per view type (106 for thumb, 41 for tile, 27 for list), with
        // unknown types treated like thumb.
        if (viewType.equals("thumb")) dp = 106;
        else if (viewType.equals("tile")) dp = 41;
        else if (viewType.equals("list")) dp = 27;
        else dp = 106;

        AH.setWH(recycledItem.itemContentLayout, -1, (int) dp);
    }

    @Override
    void updateProgress(GFileRecycledItem<GFile> recycledItem) {
        super.updateProgress(recycledItem);

        int widthDP;
        if (viewType.equals("thumb")) widthDP = 64;//fileicon width
        else widthDP = 118;
        GFile item = recycledItem.item;

        if (recycledItem.progressBar != null) {
            ViewGroup.LayoutParams params = recycledItem.progressBar.getLayoutParams();
            int width = DIM.px(activity, widthDP);
            // Drives smaller than the largest one get a proportionally shorter bar, clamped at one
            // fifth of the full width. For example, at a 300px width, total 50 against a biggest
            // of 200 gives 75px; total 10 would give 15px and is raised to 60px.
            if (item.total < item.biggest_total) {
                params.width = item.biggest_total > 0 ? (int) (width * item.total / item.biggest_total) : 0;
                if (params.width < width / 5) params.width = width / 5;
            } else {
                params.width = width;
            }

            recycledItem.progressBar.setLayoutParams(params);

            // Only drives show the bar here; progress entries keep it hidden after the parent's
            // updateCommentAndProgress hid it.
            if (item.isDrive) recycledItem.progressBar.setVisibility(View.VISIBLE);
            else recycledItem.progressBar.setVisibility(View.GONE);
        }

    }

}
