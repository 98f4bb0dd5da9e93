/*
 * Shows the contents of one folder on external storage as a list and lets the user mark regular
 * files for selection. The host activity supplies folder navigation and the selection store.
 * onAttach must run before onCreateView, which builds the list and calls refreshList to fill the
 * adapter. Selection state lives in the store, keyed by absolute path. Every toggle reads and
 * writes that store, then redraws the visible rows. Folder taps are handed to the navigator, and
 * selectAllOnNextClick decides whether the select-all button selects or clears.
 */
package ru.pelraro.filemanager;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import ru.filemanager.R;
import ru.pelraro.filemanager.media.FileUtils;
import ru.pelraro.filemanager.models.DefaultFileTypeResolver;
import ru.pelraro.filemanager.models.FileTypeInfo;
import ru.pelraro.uikit.view.CheckableImageView;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "ExternalFileBrowserFragment")
public class ExternalFileBrowserFragment extends Fragment {

    private static final Log LOG = Log.forClass(ExternalFileBrowserFragment.class);

    private String currentFolder;
    private int fileItemLayout;
    private int folderItemLayout;

    protected ListView listView;
    protected FileListCursorAdapter adapter;
    protected FolderNavigator<String> folderNavigator;
    protected FileSelectionStore<String> selectionStore;
    protected View emptyView;
    /**
     * Storage roots keyed by name; refreshList and setCurrentFolder look up the "sdCard" key. When
     * there is more than one root, "/" stands for a virtual top level that lists the roots
     * themselves.
     */
    protected final Map<String,File> roots = FileUtils.getStorageRoots();

    /**
     * True means the next select-all click selects every file; false means it clears the
     * selection. Any single-file toggle sets it back to true.
     */
    private boolean selectAllOnNextClick = true;

    public static ExternalFileBrowserFragment newInstance(String currentFolder) {

        ExternalFileBrowserFragment fragment = new ExternalFileBrowserFragment();

        Bundle args = new Bundle();
        args.putString("extra_folder_path", currentFolder);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("current_folder", currentFolder);
        outState.putInt("first_visibile_position", listView.getFirstVisiblePosition());
    }

    /**
     * Resolves a null path to a default: with two or more roots it becomes "/", with exactly one
     * root it becomes that sdCard root's absolute path. A non-null path is kept as given.
     */
    protected void setCurrentFolder(String currentFolder) {

        if (currentFolder == null && roots.size() > 1) {
            this.currentFolder = "/";
        } else if (currentFolder == null) {
            this.currentFolder = roots.get("sdCard").getAbsolutePath();
        } else
            this.currentFolder = currentFolder;
    }

    protected void loadStyleAttributes() {
        TypedArray a = null;
        try {
            // The two item layouts come from the theme's FileBrowser attributes, falling back to
            // the built-in list item layouts. The TypedArray is recycled in finally even if
            // reading fails.
            a = getActivity().getTheme().obtainStyledAttributes(null, R.styleable.FileBrowser, 0, 0);
            fileItemLayout = a.getResourceId(R.styleable.FileBrowser_fileItemLayout, R.layout.file_list_item);
            folderItemLayout = a.getResourceId(R.styleable.FileBrowser_folderItemLayout, R.layout.folder_list_item);
        }
        finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            currentFolder = savedInstanceState.getString("current_folder");
        }

        // setCurrentFolder runs on both branches, so currentFolder ends up as the argument path
        // or, without arguments, as the default chosen from the roots.
        if (getArguments() != null) {
            setCurrentFolder(getArguments().getString("extra_folder_path"));
        } else {
            setCurrentFolder(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((FileBrowserActivity) getActivity()).onFolderOpened(currentFolder);
        View mainView = inflater.inflate(R.layout.file_browser_fragment, container, false);
        loadStyleAttributes();
        listView = (ListView) mainView.findViewById(R.id.file_list);
        emptyView = mainView.findViewById(R.id.empty_view);
        // Starts with no files; refreshList below fills the adapter once listView and emptyView
        // exist.
        adapter = new FileListCursorAdapter(getActivity(), null);
        listView.setAdapter(adapter);

        if (savedInstanceState != null) {
            int firstVisibleItem = savedInstanceState.getInt("first_visibile_position");
            // Restores the scroll position that onSaveInstanceState stored.
            listView.setSelectionFromTop(firstVisibleItem, 0);
        }

        listView.setOnItemClickListener(itemClickListener);
        // Uses the store from onAttach, then pushes the current selection state to it right away.
        selectionStore.setSelectAllListener(selectAllListener);
        selectionStore.onSelectionChanged();

        refreshList();

        return mainView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement both FolderNavigator and FileSelectionStore, or these
        // casts throw ClassCastException.
        folderNavigator = (FolderNavigator) activity;
        selectionStore = (FileSelectionStore) activity;
    }

    private View.OnClickListener selectAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Selects every file when selectAllOnNextClick is set, otherwise clears the selection
            for (int i = 0; i < listView.getCount(); i++) {

                File file = (File) listView.getItemAtPosition(i);

                // In select mode only regular files that are not yet selected are marked. In clear
                // mode every row is unselected, folders included.
                if (file.isFile() && selectAllOnNextClick && !selectionStore.isSelected(file.getAbsolutePath())) {
                    selectionStore.setSelected(file.getAbsolutePath(), true);
                } else if (!selectAllOnNextClick) {
                    selectionStore.setSelected(file.getAbsolutePath(), false);
                }
            }

            // Flips the mode so the same button alternates between select-all and clear-all.
            selectAllOnNextClick = !selectAllOnNextClick;
            listView.invalidateViews();
            selectionStore.onSelectionChanged();
        }
    };

    protected void refreshList() {
        File[] files;
        File currentParent;

        // At the virtual top "/" with several roots, the roots are shown unsorted and the method
        // returns before the empty view or select-all state is touched. With one root, that root's
        // contents are listed instead.
        if (currentFolder.equalsIgnoreCase("/")) {
            if (roots.size() > 1) {
                files = roots.values().toArray(new File[roots.size()]);
                adapter.setFiles(files);
                return;
            } else {
                currentParent = roots.get("sdCard");
            }
        } else {
            currentParent = new File(currentFolder);
        }

        // listFiles returns null when the path is not a readable directory, and that case is
        // treated like an empty folder.
        files = currentParent.listFiles();

        if (files == null || files.length == 0) {
            emptyView.setVisibility(View.VISIBLE);
            selectionStore.setSelectAllEnabled(false);
            return;
        } else {
            emptyView.setVisibility(View.GONE);
        }

        // Directories first, then by path
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {

                return compareFiles(lhs, rhs);
            }

            public int compareFiles(File lf, File rf) {
                // For example, [b.txt, c/, a/] sorts to [a/, c/, b.txt]. Within each group,
                // File.compareTo orders by pathname.
                return lf.isDirectory() && !rf.isDirectory() ? -1 : !lf.isDirectory() && rf.isDirectory() ? 1 : lf.compareTo(rf);
            }
        });

        adapter.setFiles(files);
        // Select-all is enabled only when at least one entry is a regular file, since only regular
        // files can be selected.
        selectionStore.setSelectAllEnabled(hasFiles(files));
    }

    /**
     * Stops at the first regular file. Returns false for an all-folder array or an empty one.
     */
    private boolean hasFiles(File[] files) {
        boolean hasFiles = false;

        for(File file : files) {
            if (file.isFile()) {
                hasFiles = true;
                break;
            }
        }

        return hasFiles;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            File file = (File) parent.getItemAtPosition(position);

            // Folders navigate, while regular files flip their selection in the store. The redraw
            // then refreshes the checkmark and background of every visible row.
            if (file.isDirectory()) {
                folderNavigator.openFolder(file.getAbsolutePath());
            } else {
                String path = file.getAbsolutePath();
                boolean isSelected = selectionStore.isSelected(path);

                selectionStore.setSelected(path, !isSelected);
                selectAllOnNextClick = true;
                listView.invalidateViews();

                selectionStore.onSelectionChanged();
            }
        }
    };

    @Log.LogConfig(level = Log.Level.V, tag = "FileListCursorAdapter")
    protected class FileListCursorAdapter extends BaseAdapter {

        /**
         * Formats modification times with the default locale, for example "05 Mar 2021, 14:30".
         */
        protected final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm");
        private DefaultFileTypeResolver fileTypeResolver;

        protected LayoutInflater inflater;
        protected File[] files;

        public FileListCursorAdapter(Context context, File[] files) {
            setFiles(files);

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            fileTypeResolver = new DefaultFileTypeResolver();
        }

        /**
         * A null array invalidates the adapter and any non-null array, even an empty one, only
         * reports a change. getCount, getItem and getItemId return 0 or null while files is null.
         */
        public void setFiles(File[] files) {
            this.files = files;
            if (this.files == null) {
                notifyDataSetInvalidated();
            } else {
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return files != null ? files.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return files != null ? files[position] : null;
        }

        @Override
        public long getItemId(int position) {
            // Uses the File's hashCode as the id.
            return files != null ? files[position].hashCode() : 0;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types, folder (0) and file (1), so a recycled row always matches the kind
            // of entry. That is why bindView can cast the tag to the right holder.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return files[position].isDirectory() ? 0 : 1;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            File file = files[position];
            if (view == null) {
                if (file.isDirectory()) {
                    FolderViewHolder folderHolder = new FolderViewHolder();
                    view = inflater.inflate(folderItemLayout, null);
                    folderHolder.iconView = (ImageView) view.findViewById(R.id.folder_icon);
                    folderHolder.nameView = (TextView) view.findViewById(R.id.folder_name);
                    view.setTag(folderHolder);
                } else {
                    final FileViewHolder holder = new FileViewHolder();
                    view = inflater.inflate(fileItemLayout, null);
                    holder.itemView = view.findViewById(R.id.file_item);
                    holder.checkBox = (CheckableImageView) view.findViewById(R.id.file_icon);
                    holder.nameView = (TextView) view.findViewById(R.id.file_name);
                    holder.detailsView = (TextView) view.findViewById(R.id.file_details);

                    view.setTag(holder);
                }
                // A focusable row would take the focus the ListView needs to deliver item clicks.
                view.setFocusable(false);
            }

            bindView(view, file, position);
            return view;
        }

        private void bindView(View view, File file, final int position) {
            String date = dateFormat.format(file.lastModified());

            if (file.isDirectory()) {
                FolderViewHolder holder = (FolderViewHolder) view.getTag();
                holder.nameView.setText(file.getName());
            } else {
                final FileViewHolder holder = (FileViewHolder) view.getTag();
                holder.nameView.setText(file.getName());
                holder.detailsView.setText(FileUtils.formatSize(file.length()) + ", " + date);
                // The listener is replaced on every bind because recycled rows show different
                // positions.
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleSelection(holder, position);
                    }
                });

                setFileIcon(holder.checkBox, file);

                boolean isSelected = selectionStore.isSelected(file.getAbsolutePath());

                holder.checkBox.setChecked(isSelected);
                holder.itemView.setSelected(isSelected);
                // Selected rows get a highlight color; all others are reset to transparent because
                // the view may be recycled from a selected row.
                view.setBackgroundColor(getResources().getColor(isSelected ? R.color.selected_item_background : android.R.color.transparent));
            }
        }

        private void setFileIcon(ImageView checkBox, File file) {

            int extIndex = file.getName().lastIndexOf(".");

            // Requires a dot after the first character, so names like "readme" or ".nomedia" get
            // the generic icon. The extension keeps its dot: "photo.jpg" gives ".jpg" and
            // "a.tar.gz" gives ".gz".
            if (extIndex > 0) {
                String ext = file.getName().substring(extIndex);
                FileTypeInfo fileTypeInfo = (FileTypeInfo) fileTypeResolver.getFileType(ext, getActivity());
                int res = fileTypeInfo.getIconRes();
                checkBox.setImageResource(res);
            } else {
                checkBox.setImageResource(R.drawable.ic_file);
            }
        }

        /**
         * Flips the store entry for files[pos], then updates the pressed checkbox at once and
         * redraws the rest of the list.
         */
        private void toggleSelection(FileViewHolder holder, int pos) {
            boolean isSelected = selectionStore.isSelected(files[pos].getAbsolutePath());

            if (isSelected) {
                holder.checkBox.setChecked(false);
                selectionStore.setSelected(files[pos].getAbsolutePath(), false);
            } else {
                holder.checkBox.setChecked(true);
                selectionStore.setSelected(files[pos].getAbsolutePath(), true);
            }

            selectAllOnNextClick = true;
            listView.invalidateViews();
            selectionStore.onSelectionChanged();
        }
    }

    private static class FileViewHolder {
        CheckableImageView checkBox;
        TextView nameView;
        TextView detailsView;
        View itemView;
    }

    protected static class FolderViewHolder {
        TextView nameView;
        ImageView iconView;
    }
}
