/*
 * Shows the current documents folder as a list whose first row summarises that folder and whose
 * remaining rows are the entries from AddNewDocFileHndl.getFilesInRentaDocsDir(). Navigation,
 * opening, pasting, deleting and renaming are delegated to AddNewDocFileHndl. After each action
 * that can change the folder, refresh_list() swaps in a fresh _fileInfoList and notifies the
 * adapter, which reads that list on every call and so redraws from it. Row taps, long-press
 * options, the options menu and the edit button at position 0 are the entry points.
 */
package com.talmezo.renta;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DocumentsMainFragment extends SecondaryFragment {

    private ListView _doc_list_view;
    private View _view;
    /**
     * Current folder contents; onCreateView() and refresh_list() replace it as a whole, and list
     * row i shows element i-1.
     */
    List<AddNewDocFileHndl.FileInfo> _fileInfoList = new ArrayList();
    private DB.Apartments _curApartments;

    /**
     * Returns this so the call can be chained when the fragment is created.
     */
    DocumentsMainFragment setCurApartments(DB.Apartments apartments) {
        _curApartments = apartments;
        return this;
    }

    private static void _log(String txt) {
        Utils.logv("DocumentsMainFragment", "" + txt);
    }


    /**
     * Only position 0 has an action: DoPastFile(null) while in paste mode, otherwise the
     * add-document dialog. Any other position returns null.
     */
    public Runnable getGenEditClick(int pos) {

        if (pos == 0)
            return new Runnable() {
                @Override
                public void run() {
                    new Runnable() {
                        @Override
                        public void run() {
                            if (AddNewDocFileHndl.IsPasetMode())
                                AddNewDocFileHndl.DoPastFile(null);
                            else
                                AddNewDocFileHndl.ShowAddDocDialog();
                        }
                    }.run();
                }
            };
        return null;
    }

    public boolean onBackPressed() {
        // Reloads the list only when AddNewDocFileHndl consumed the back press, so the rows match
        // the folder that is now current.
        if (AddNewDocFileHndl.onBackPressed()) {
            refresh_list();
            return true;
        }
        return false;
    }


    public void refresh1(String source) {
        refresh_list();
    }

    /**
     * Can run before onCreateView(), so the redraw is skipped when the view or adapter is missing;
     * the title is updated in either case.
     */
    final void refresh_list() {
        _fileInfoList = AddNewDocFileHndl.getFilesInRentaDocsDir();
        if (_doc_list_view != null)
            if (null != _doc_list_view.getAdapter())
                ((BaseAdapter) _doc_list_view.getAdapter()).notifyDataSetChanged();
        MainActivity.getInst().updateTitle();
    }

    public boolean onOptionsItem(MenuItem item) {
        Utils.vib();
        int id = item.getItemId();
        // Both add actions open the same dialog; unhandled ids return false so the caller can
        // process them.
        switch (id) {
            case R.id.action_add_new:
            case R.id.action_attachment:
                AddNewDocFileHndl.ShowAddDocDialog();
                return true;
            case R.id.action_del_all:
                AddNewDocFileHndl.onActionDelAll();
                return true;
        }
        return false;

    }

    @Override
    public List getMenuItems() {
        _log("getMenuItems");
        // Only delete-all is offered here, though onOptionsItem() also handles the add actions.
        List ret = new LinkedList();
        ret.add(R.id.action_del_all);

        return ret;
    }


    /**
     * Matches getGenEditClick(): copy icon while pasting, edit icon otherwise, and 0 (no icon) for
     * any other position.
     */
    public int getGenEditImg(int pos) {

        if (pos == 0) {
            return AddNewDocFileHndl.IsPasetMode() ? R.drawable.copy_icon : R.drawable.edit;
        }
        return 0;
    }

    public boolean enabled() {
        // The page is disabled while the activity is in edit mode.
        return !MainActivity._edit_mode;
    }

    String getFolderInfo(String path) {
        return getFolderInfo(new File(path));
    }

    /**
     * Text under an entry: a permission message if document storage access is missing, folder and
     * file counts for a directory, "date | time size" for a file, and the empty-string resource
     * when the path is neither a directory nor a file.
     */
    String getFolderInfo(File file) {
        MainActivity mainActivity = MainActivity.getInst();
        if (!MainActivity.haveExtStoragePermisionDoc())
            return S.g(R.string.cannot_run_without_permissions);
        if (file.isDirectory()) {
            Pair p = Utils.GetFolderfilecount(file);
            return S.g(R.string.folderfilecount, p.first, p.second);
        } else if (file.isFile()) {
            long date = file.lastModified();
            String size = Formatter.formatFileSize(MainActivity.getInst(), file.length());
            return String.format("%s | %s %s", DateUtils.formatDateTime(mainActivity, date, DateUtils.FORMAT_ABBREV_MONTH),
                    DateUtils.formatDateTime(mainActivity, date, DateUtils.FORMAT_SHOW_TIME), size);
        }
        return S.g(R.string.empty);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _log("AlertsFrag onCreateView ");
        _view = inflater.inflate(R.layout.doc_frag, container, false);
        _fileInfoList = AddNewDocFileHndl.getFilesInRentaDocsDir();
        _doc_list_view = (ListView) _view.findViewById(R.id.doc_list_view);


        // Position 0 is the folder header, so getCount() adds one, getItem(0) is null and file
        // rows are shifted by one.
        _doc_list_view.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                return 1 + _fileInfoList.size();
            }

            @Override
            public Object getItem(int i) {
                return i == 0 ? null : _fileInfoList.get(i - 1);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                LayoutInflater inflater = (LayoutInflater) MainActivity.getInst().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (i == 0) {
                    // The header describes the folder currently open, not any file.
                    View ret = inflater.inflate(R.layout.row_alert_info_data_sep, null);
                    ((TextView) ret.findViewById(R.id.date_sep)).setText(getFolderInfo(AddNewDocFileHndl.GetCurAbsPath()));
                    return ret;
                }

                // The listeners below capture the index, not the FileInfo, and look it up in
                // _fileInfoList when fired, so they act on whatever entry holds that position at
                // that moment.
                final int index = i - 1;
                View ret;
                ret = inflater.inflate(R.layout.row_doc_info, null);

                TextView disp_name_s = (TextView) ret.findViewById(R.id.doc_tv);
                TextView doc_stat_tv = ret.findViewById(R.id.doc_stat_tv);

                disp_name_s.setText(_fileInfoList.get(index).GetName());
                doc_stat_tv.setText(getFolderInfo(_fileInfoList.get(index).file));

                LinearLayout doc_ll = (LinearLayout) ret.findViewById(R.id.doc_ll);
                Utils.chkReversLayout1(doc_ll);

                ImageView doc_iv = (ImageView) ret.findViewById(R.id.doc_iv);

                doc_iv.setImageResource(getFileIcResId(_fileInfoList.get(index).file));

                doc_ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Utils.vib();
                        // Tapping a folder enters it and reloads the list; tapping a file only
                        // opens it.
                        if (_fileInfoList.get(index).file.isDirectory()) {
                            AddNewDocFileHndl.onFolderClick(_fileInfoList.get(index).name);
                            refresh_list();
                        } else AddNewDocFileHndl.openSelectedFile(_fileInfoList.get(index));
                    }
                });

                doc_ll.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        Utils.vib();

                        // The long-press menu offers delete, delete all, show (files only) and
                        // rename; both delete options ask for confirmation and refresh only after
                        // deleting.
                        SingleChoiceDialog dlg = new SingleChoiceDialog(new Analytics.CatStr("select filter")
                                , R.string.choose__);


                        dlg.addOpt(dlg.new Opt(R.string.del) {
                            @Override
                            void onClick() {
                                Utils.AreYouShure(new Utils.Event() {
                                    @Override
                                    public void exec() {
                                        _fileInfoList.get(index).del();
                                        refresh_list();
                                    }
                                });
                            }
                        });

                        dlg.addOpt(dlg.new Opt(R.string.del_all) {
                            @Override
                            void onClick() {
                                Utils.AreYouShure(new Utils.Event() {
                                    @Override
                                    public void exec() {
                                        _fileInfoList.get(index).delAll();
                                        refresh_list();
                                    }
                                });
                            }
                        });

                       if(_fileInfoList.get(index).file.isFile()) {
                           dlg.addOpt(dlg.new Opt(R.string.show) {
                               @Override
                               void onClick() {
                                   AddNewDocFileHndl.openSelectedFile(_fileInfoList.get(index));
                               }
                           });
                       }

                            dlg.addOpt(dlg.new Opt(R.string.rename) {
                                @Override
                                void onClick() {
                                    AddNewDocFileHndl.ShowRenameFile(_fileInfoList.get(index));
                                }
                            });

                        dlg.show();
                        return true;
                    }
                });

                return ret;
            }
        });

        return _view;
    }




    /**
     * The mime-based lookup runs for directories too, but its result is then replaced by the
     * folder icon.
     */
    final int getFileIcResId(File file) {
        int resId = Icons.loadMimeIcon(file.getAbsolutePath(), file.isDirectory());
        if (file.isDirectory())
            resId = R.drawable.ic_grid_folder_new;
        return resId;
    }

    @Override
    public int getTabTxtId() {
        return R.string.documents;
    }

}
