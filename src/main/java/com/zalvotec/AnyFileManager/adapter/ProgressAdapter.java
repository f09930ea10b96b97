/*
 * Each call to getView binds one row from the ProgressGFile at that position, reading its fields
 * and its holder's pause state afresh, so a row shows changes only when the list view rebinds it.
 * The activity owns the list; clicks go to the two listeners, which must be set before any row can
 * be clicked.
 */
package com.zalvotec.AnyFileManager.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.activity.AnyActivity;
import com.zalvotec.AnyFileManager.data.ProgressGFile;

import java.util.List;

/**
 * Rows of the progress dialog, one running action each: the file it works on, its state (left,
 * speed, time), its bar, a pause / resume button and a cancel button. The buttons tell the
 * listeners; the row shows the pause state of the action's connection holder.
 */
public class ProgressAdapter extends BaseAdapter {
    AnyActivity activity;
    List<ProgressGFile> items;
    Runnable1<ProgressGFile> onPauseListener;
    Runnable1<ProgressGFile> onCancelListener;

    public ProgressAdapter(AnyActivity activity, List<ProgressGFile> items) {
        this.activity = activity;
        // The list is kept by reference, so rows added or removed by the caller show after the
        // adapter is told of the change.
        this.items = items;
    }

    public void setOnPauseListener(Runnable1<ProgressGFile> onPauseListener) {
        this.onPauseListener = onPauseListener;
    }

    public void setOnCancelListener(Runnable1<ProgressGFile> onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ProgressGFile getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it is not stable when rows are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; every view below is set again so that nothing of the
        // row's former action stays.
        if (convertView == null)
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_progress, parent, false);
        final ProgressGFile item = getItem(position);

        ImageView iconImageView = (ImageView) convertView.findViewById(R.id.fileicon);
        Object icon = item.getIcon(activity);
        // getIcon may give a Drawable or an Integer resource id; anything else clears the image so
        // a reused row drops its old icon.
        if (icon instanceof Drawable) iconImageView.setImageDrawable((Drawable) icon);
        else if (icon instanceof Integer) iconImageView.setImageResource((Integer) icon);
        else iconImageView.setImageDrawable(null);

        ((TextView) convertView.findViewById(R.id.filename)).setText(item.name);
        ((TextView) convertView.findViewById(R.id.filedescr)).setText(item.comment);
        ((ProgressBar) convertView.findViewById(R.id.graph)).setProgress(item.total > 0 ? (int) (item.progress * 1000 / item.total) : 0);

        // Paused shows the play icon with the Resume description, running shows the pause icon
        // with Pause.
        boolean paused = item.connHolder.isPaused();
        ImageButton pauseImageButton = (ImageButton) convertView.findViewById(R.id.pauseImageButton);
        pauseImageButton.setImageResource(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause);
        pauseImageButton.setContentDescription(activity.getString(paused ? R.string.t_Resume : R.string.t_Pause));
        pauseImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets the row's item, captured when the row was bound; a null
                // listener throws here.
                onPauseListener.run(item);
            }
        });
        convertView.findViewById(R.id.cancelImageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelListener.run(item);
            }
        });
        return convertView;
    }
}
