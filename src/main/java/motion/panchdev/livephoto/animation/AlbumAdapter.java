/*
 * Binds a list of video files to RecyclerView cards, each showing a thumbnail decoded from the
 * file and a delete icon. Tapping a thumbnail starts ViewImage with the item's path, name and
 * adapter position, then finishes the hosting activity. Tapping delete asks for confirmation,
 * tries up to three ways of removing the file, and drops the entry only if one succeeds. The
 * adapter keeps the caller's list by reference, so removals change that list too. Each removal
 * triggers a full rebind, so the click listeners pick up their new positions.
 */
package motion.panchdev.livephoto.animation;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter {
    /**
     * Same list object the caller passed in; removeItem mutates it in place.
     */
    List<AlbumItem> items;
    Activity activity;
    LayoutInflater inflater;
    /**
     * Static and overwritten on every bind, so it holds the name of whichever row was bound most
     * recently, which follows scroll order rather than list order.
     */
    public static String lastFileName;
    ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

    public AlbumAdapter(Activity activity, int layoutResourceId, List<AlbumItem> items, ArrayList<Bitmap> bitmaps) {
        this.activity = activity;
        this.items = items;
        inflater = LayoutInflater.from(activity);
        this.bitmaps = bitmaps;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // The view type is ignored and every holder is a ThumbnailHolder, which the cast in
        // onBindViewHolder depends on.
        return inflateHolder(parent, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        ThumbnailHolder holder = (ThumbnailHolder) viewHolder;
        bindView(holder, i);
    }

    public class ThumbnailHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public ImageView deleteButton;

        public ThumbnailHolder(View v) {
            super(v);
            thumbnail = v.findViewById(R.id.thumbnail);
            deleteButton = v.findViewById(R.id.deleteicon);

        }

    }

    /**
     * Both listeners capture position as a final value at bind time; it stays current because
     * removeItem rebinds every row.
     */
    public void bindView(ThumbnailHolder holder, final int position) {

        lastFileName = items.get(position).getName();
        Log.w("----df-sdhvbhgw", "" + lastFileName);

        // Decodes a small frame from the video file on each bind; createVideoThumbnail returns
        // null when the file cannot be decoded, which leaves the image view empty.
        holder.thumbnail.setImageBitmap(ThumbnailUtils.createVideoThumbnail( items.get(position).getPath(),
                MediaStore.Images.Thumbnails.MINI_KIND));
        Log.w("-----sd---positionitem", "" + position);
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.w("--------file", "" + new File(items.get(position).getPath()));
                Intent intent = new Intent(activity, ViewImage.class);
                intent.putExtra("filepath",items.get(position).getPath());
                intent.putExtra("filename", items.get(position).getName());
                // ViewImage reads the "filepath" and "position" extras from this intent.
                intent.putExtra("position", position);
                Log.w("--------positionitem", "" + position);
                Log.w("-----getRank()", items.get(position).getPath());
                Log.w("-----getCountry()", items.get(position).getName());
                activity.startActivity(intent);
                // Finishing here takes this screen off the back stack, which is why ViewImage's
                // back handler starts MainActivity explicitly.
                activity.finish();
            }
        });
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setTitle("Delete");
                alertDialogBuilder.setMessage("Are you sure want to delete this file?");
                alertDialogBuilder.setIcon(activity.getResources().getDrawable(R.drawable.logo_128));
                // Not cancelable, so the dialog closes only through Yes or No.
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File file = new File(items.get(position).getPath());
                        Log.w("worldpopulationlist.get", items.get(position).getPath());
                        Log.w("--------file", "" + file);
                        Log.w("---dfxvds-----", "" + position);
                        // Deletion falls back in order: first the path as given, then its
                        // canonical form with relative parts and links resolved, then a file of
                        // the same name in the app's private files directory via deleteFile.
                        boolean deleted = file.delete();
                        if (!deleted) {
                            deleted = false;
                            try {
                                deleted = file.getCanonicalFile().delete();
                                Log.w("-----dsf---file", "" + file);

                            } catch (IOException e) {
                                // An IOException while resolving the canonical path leaves deleted
                                // false, so the private-directory attempt still runs.
                                e.printStackTrace();
                            }
                            if (!deleted) {
                                deleted = activity.deleteFile(file.getName());
                            }
                        }
                        // The item stays in the list when none of the delete attempts succeeded.
                        if (deleted) removeItem(position);
                        // Runs whether or not the file was removed, so the rows rebind in both
                        // cases.
                        notifyDataSetChanged();
                        dialog.dismiss();

                    }
                });
                alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });

    }

    public ThumbnailHolder inflateHolder(ViewGroup parent, int i) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        return new ThumbnailHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.album_card, parent, false));

    }

    public void removeItem(int index) {
        // The index must be in 0..size-1, or List.remove throws IndexOutOfBoundsException. The
        // full refresh rebinds every row, so each listener captures its shifted index; for
        // example, removing index 1 of 3 makes the former index 2 rebind as 1.
        items.remove(index);
        notifyDataSetChanged();
    }


}
