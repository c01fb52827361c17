/*
 * Lists the entries of a directory for the file picker screen and turns row clicks into navigation
 * or a result. The constructor copies the files, drops non-directories in DIRECTORIES mode and
 * fixes today's midnight. onBindViewHolder fills each file row with its name and modification date
 * or time, and in ALL mode with its size and an icon chosen by extension. Each file row's view is
 * tagged with its position, so one shared click listener can hand the picked entry to the
 * FilePicker behind the RowListener: a directory is listed next, and a file ends the picker with
 * its path.
 */
package app.filepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.devpaul.filepickerlibrary.FilePicker;
import com.obdalio.headuckblocker.dev.R;

import app.filemode.FileDisplayMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public final class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Icon used for directories in DIRECTORIES mode; ALL mode builds its own layered folder icon
     * for each row.
     */
    public final Drawable folderIcon;
    public Context context;
    public FileSelectionListener listener;
    public ArrayList<File> files;
    public FileDisplayMode mode;

    /**
     * Inset in pixels around the folder glyph inside its circle, truncated to int when applied.
     */
    public float iconPadding;
    /** Midnight at the start of today: files modified since then show their time. */
    public final long todayStart;
    /**
     * One listener is shared by all rows, and the row is identified by the position tag set in
     * onBindViewHolder(). A directory starts a new ListDirectoryTask on it. A file returns its absolute path as the result
     * and closes the picker.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            FileSelectionListener selectionListener = FileListAdapter.this.listener;
            if (selectionListener != null) {
                // The tag indexes picker.entries, the picker's own array, not this adapter's files
                // list.
                int position = (Integer) view.getTag(R.id.POSITION_KEY);
                FilePicker picker = ((FilePicker.RowListener) selectionListener).picker;
                picker.selectedFile = picker.entries[position];
                if (picker.selectedFile.isDirectory()) {
                    picker.currentDirectory = picker.selectedFile;
                    // The picked directory becomes the current directory before the task is
                    // started on it.
                    picker.new ListDirectoryTask().execute(new File[]{picker.currentDirectory});
                } else {
                    picker.resultIntent = new Intent();
                    // The path goes back under the extra key fileExtraPath, with RESULT_OK.
                    picker.resultIntent.putExtra("fileExtraPath", picker.selectedFile.getAbsolutePath());
                    picker.setResult(Activity.RESULT_OK, picker.resultIntent);
                    picker.finish();
                }
            }
        }
    };

    @Override
    public final int getItemViewType(int position) {
        // Every row uses the file item layout, type 124.
        return 124;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == 124) {
            view = LayoutInflater.from(this.context).inflate(R.layout.file_list_item, parent, false);
            return new FileViewHolder(view);
        } else if (viewType == 123) {
            view = LayoutInflater.from(this.context).inflate(R.layout.file_list_header_view, parent, false);
            return new HeaderViewHolder(view);
        } else {
            // Any type other than 124 or 123 throws, with a message taken from resources.
            throw new RuntimeException(this.context.getString(R.string.file_picker_recycler_adapter_view_holder_type_error));
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        File file = this.files.get(position);
        View view;
        if (holder instanceof FileViewHolder) {
            FileViewHolder fileHolder = (FileViewHolder) holder;
            fileHolder.nameText.setText(file.getName());
            view = fileHolder.itemView;
            // The position tag must be set on every bind, because holders are recycled across
            // positions.
            view.setTag(R.id.POSITION_KEY, position);
            fileHolder.itemView.setOnClickListener(this.clickListener);
            long lastModified = file.lastModified();
            // Dates are abbreviated. Example: a file modified at 09:30 today shows only its time,
            // and one from yesterday only its date.
            int dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
            // Files modified today show their time instead of the date.
            if (lastModified >= todayStart) {
                dateFlags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL;
            }

            fileHolder.infoText.setText(DateUtils.formatDateTime(this.context, lastModified, dateFlags));
            FileDisplayMode filemode = this.mode;
            FileDisplayMode allMode = FileDisplayMode.ALL;
            if (filemode == allMode) {
                fileHolder.nameText.setText(file.getName());
                // The extension is taken from the full path and is already lower-cased.
                String ext = getFileExtension(file.toString());
                if (file.isDirectory()) {
                    fileHolder.infoRightText.setText("");
                    view = fileHolder.iconView;

                    Drawable d = this.context.getResources().getDrawable(R.drawable.fplib_ic_action_file_folder);
                    // Layer 0 is the circle and layer 1 the folder glyph, inset on all four sides
                    // by iconPadding.
                    LayerDrawable l = new LayerDrawable(new Drawable[]{this.context.getResources().getDrawable(R.drawable.fplib_circle), d});

                    float pad = this.iconPadding;
                    l.setLayerInset(1, (int)pad, (int)pad, (int)pad, (int)pad);
                    view.setBackgroundDrawable(l);

                } else {
                    // The size is file.length() in bytes, formatted through the size string
                    // resource.
                    fileHolder.infoRightText.setText(String.format(
                            this.context.getString(R.string.file_picker_adapter_file_size_only_string),
                            file.length()));

                    // A name without an extension gets the generic icon.
                    if (ext != null) {
                        // A .txt file whose name starts with skcf, in any case, gets the bear
                        // icon.
                        if (ext.equalsIgnoreCase(".txt") && file.getName().toLowerCase().startsWith("skcf")) {
                            view = fileHolder.iconView;
                            view.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.fplib_ic_bear));
                        } else if (ext.equalsIgnoreCase(".vcf") || ext.equalsIgnoreCase(".vch")) {
                            view = fileHolder.iconView;
                            view.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.fplib_ic_contacts));
                        } else {
                            view = fileHolder.iconView;
                            view.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.fplib_ic_txt_file));
                        }
                    } else {
                        fileHolder.iconView.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.fplib_ic_txt_file));
                    }
                }
            } else {
                // In DIRECTORIES mode only directory rows get the shared folder icon and their
                // name again; other modes keep just the name and date set above.
                filemode = this.mode;
                FileDisplayMode directoriesMode = FileDisplayMode.DIRECTORIES;
                if (filemode == directoriesMode && this.files.get(position).isDirectory()) {
                    fileHolder.iconView.setBackgroundDrawable(this.folderIcon);
                    fileHolder.nameText.setText(this.files.get(position).getName());
                }
            }
        } else if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            // Header rows show the fixed title Folders over a light background.
            headerHolder.titleText.setText("Folders");
            view = headerHolder.iconView;
            Resources resources = this.context.getResources();
            int colorId = android.R.color.background_light;
            view.setBackgroundColor(resources.getColor(colorId));
        }
    }

    @Override
    public final int getItemCount() {
        return this.files.size();
    }

    public FileListAdapter(Context iContext, File[] iFiles, FileDisplayMode iMode, FilePicker.RowListener mListener) {
        this.context = iContext;
        // Resources read once here: the icon padding and the shared folder drawable.
        this.iconPadding = this.context.getResources().getDimension(R.dimen.file_picker_lib_default_icon_padding);
        this.mode = iMode;
        this.folderIcon = this.context.getResources().getDrawable(R.drawable.fplib_ic_folder);
        // Copied into a resizable list, so entries can be removed below without touching the
        // caller's array.
        this.files = new ArrayList(Arrays.asList(iFiles));
        // In DIRECTORIES mode, every entry that is not a directory is dropped.
        if (this.mode == FileDisplayMode.DIRECTORIES) {
            for (int i = 0; i < this.files.size(); i++) {
                if (!this.files.get(i).isDirectory()) {
                    this.files.remove(i);
                    // step back so the element shifted into this index is checked too
                    i--;
                }
            }
        }

        this.listener = mListener;

        LayoutInflater.from(iContext).inflate(R.layout.file_info_layout, null);
        Calendar calendar = Calendar.getInstance();
        long time = System.currentTimeMillis();
        calendar.setTimeInMillis(time);
        // Zeroing the hour, minute, second and millisecond in the default time zone gives today's
        // midnight.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        this.todayStart = calendar.getTimeInMillis();
    }

    /**
     * Returns the lower-cased extension with its dot, or null when the path has no dot. A query
     * after ? is dropped first, then the extension is cut at % or /. Example: /x/list.VCF?y=1
     * becomes .VCF and then .vcf; a.txt%20b gives .txt.
     */
    public static String getFileExtension(String path) {
        if (path.indexOf("?") > -1) {
            path = path.substring(0, path.indexOf("?"));
        }

        int dotIndex = path.lastIndexOf(".");
        if (dotIndex == -1) {
            return null;
        } else {
            String ext = path.substring(dotIndex);
            if (ext.indexOf("%") > -1) {
                ext = ext.substring(0, ext.indexOf("%"));
            }

            if (ext.indexOf("/") > -1) {
                ext = ext.substring(0, ext.indexOf("/"));
            }

            return ext.toLowerCase();
        }
    }

    /**
     * Empty base type for the listener field; the click handler casts it to
     * FilePicker.RowListener.
     */
    public abstract static class FileSelectionListener {
    }

    /**
     * Looks up the row's four views once, so binding does not search the layout again.
     */
    public static final class FileViewHolder extends RecyclerView.ViewHolder {
        public TextView infoText;
        public TextView nameText;
        public ImageView iconView;
        public TextView infoRightText;

        public FileViewHolder(View itemView) {
            super(itemView);
            this.infoText = (TextView) itemView.findViewById(R.id.file_item_file_info);
            this.nameText = (TextView) itemView.findViewById(R.id.file_item_file_name);
            this.iconView = (ImageView) itemView.findViewById(R.id.file_item_image_view);
            this.infoRightText = (TextView) itemView.findViewById(R.id.file_item_file_info_right);
        }
    }

    /**
     * Finds the icon and title in the header layout by the same ids the item layout uses.
     */
    public static final class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public ImageView iconView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            this.iconView = (ImageView) itemView.findViewById(R.id.file_item_image_view);
            this.titleText = (TextView) itemView.findViewById(R.id.file_item_file_name);
        }
    }
}
