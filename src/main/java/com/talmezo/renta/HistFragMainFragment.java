/*
 * Shows the saved database files as a list in reverse array order, each row with a backup-status
 * cloud icon. A long press opens a menu to restore, view, comment on or delete entries. The files
 * array is a cache: getCount loads it from DB.getDBFiles when it is null, and refresh1 clears it
 * and notifies the adapter so the next getCount reloads it. Deleting the file the app started
 * from, restoring, viewing and deleting everything all end by restarting the application. The
 * options menu offers delete-all only while the cache holds files.
 */
package com.talmezo.renta;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HistFragMainFragment extends MainFragment{
    /**
     * A null value means "reload on next getCount". getView shows the array in reverse, so the
     * last element is row 0.
     */
    private DB.FileInfo[] files;
    private ListView _hist_list_view;

    private static void _log(String s) {
        Utils.logv("HistFragMainFragment", ""+s);
    }

    public HistFragMainFragment() {
        // Passes the row layout and the fragment slot held by MainActivity to the base class.
        super(R.layout.hist_frag, MainActivity.getInst()._hist_frag);
    }

    void initView(View view) {
        _hist_list_view = (ListView) view.findViewById(R.id.hist_list_view);
        _hist_list_view.setAdapter(new BaseAdapter() {

            // Holds one row's views; it is stored as the row's tag so reused rows skip
            // findViewById.
            class PlacHolder {
                TextView hist_tv;
                ImageView hist_cloud_img;
            }

            @Override
            public int getCount() {
                // This lazy load is the only place the cache is filled. getCount returns 0 when
                // DB.getDBFiles yields null.
                if (files == null)
                    files = DB.getDBFiles("view files");
                return (files != null) ? files.length : 0;
            }

            @Override
            public Object getItem(int position) {
                return (files != null) ? files[position] : null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            // Maps the backup state to a drawable. 0 means "hide the icon", and the default case
            // covers any other status value. The log shows the bounds that getFiles stored.
            private int getHistCloudImg(DB.FileInfo f){
                BackupHndl.FileBackupStat fileBackupStat = BackupHndl.getFileBackupStat(f);
                _log("fileBackupStat="+fileBackupStat+" "+SP.minFileBackuped.get()+" "+SP.maxFileBackuped.get());
                switch (fileBackupStat){
                case Non:
                    return 0;
                case Busy:
                    return R.drawable.cloud_refesh;
                case Wait:
                    return R.drawable.cloud_error;
                case NoPro:
                    return R.drawable.cloud_warn;
                case Ok:
                    return R.drawable.cloud_ok;
                default:
                    return R.drawable.cloud;
                }
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Reverses the index: with three files, position 0 shows files[2] and position 2
                // shows files[0]. A null entry is labelled with the demo string.
                final DB.FileInfo f = (files != null && position < files.length) ? files[files.length - 1 - position] : null;
                PlacHolder pl = null;
                // A recycled view is reused only if it carries a holder; otherwise a new row is
                // inflated.
                if (convertView != null)
                    pl = (PlacHolder) convertView.getTag();

                if (pl == null) {
                    LayoutInflater mInflater = (LayoutInflater) MainActivity.getInst().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = mInflater.inflate(R.layout.row_hist_info, null);

                    pl = new PlacHolder();
                    convertView.setTag(pl);
                    pl.hist_tv = (TextView) convertView.findViewById(R.id.hist_tv);
                    pl.hist_cloud_img = (ImageView) convertView.findViewById(R.id.hist_cloud_info);
                }

                _log("showUseLongClick");
                Utils.showUseLongClick(convertView);


                if(f != null) {
                    Utils.setUnderline(pl.hist_tv, f.getTxtInfo(), true);
                } else {
                    Utils.setUnderline(pl.hist_tv, S.g(R.string.demo), true);
                }

                int cloud_img = getHistCloudImg(f);
                if(cloud_img != 0){
                    pl.hist_cloud_img.setVisibility(View.VISIBLE);
                    pl.hist_cloud_img.setImageResource(cloud_img);
                }else
                    pl.hist_cloud_img.setVisibility(View.INVISIBLE);


                // The file the app is currently running from is shown bold italic.
                if(DB.isStartFilePath(f))
                    pl.hist_tv.setTypeface(null, Typeface.BOLD_ITALIC);
                else
                    pl.hist_tv.setTypeface(null, Typeface.NORMAL);

                final DB.FileInfo fileInfo = f;
                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    // Collects entries by identity (== / !=) according to opt. onlyThis1 takes all
                    // but this entry and onlyThis0 takes only this one. delBefore and delAfter
                    // take strictly earlier or later getTime values. For times 10, 20 and 30 with
                    // 20 chosen, delBefore takes 10, delAfter takes 30, and equal times are kept.
                    // Any other opt collects nothing.
                    void update(final MainActivity.HistUpdateOpt opt, final String comment) {
                        final Set<DB.FileInfo> delList = new HashSet<>();
                        if (files != null) {
                            for (DB.FileInfo fi : files) {
                                switch (opt) {
                                case onlyThis1:
                                    if (fi != fileInfo)
                                        delList.add(fi);
                                    break;
                                case onlyThis0:
                                    if (fi == fileInfo)
                                        delList.add(fi);
                                    break;
                                case delBefore:
                                    if (fi.getTime() < fileInfo.getTime())
                                        delList.add(fi);
                                    break;
                                case delAfter:
                                    if (fi.getTime() > fileInfo.getTime())
                                        delList.add(fi);
                                    break;
                                default:
                                    break;
                                }
                            }
                        }

                        // The comment is saved only when the entry survives and the text is
                        // non-empty. Blank text leaves the old comment untouched.
                        if(!delList.contains(fileInfo)
                            && comment != null && !comment.isEmpty() ) {

                            fileInfo.setComment(comment);
                        }

                        // Deleting the start file sets delCur. After the save prompt and a
                        // confirmation that shows the count, delCur deletes the whole data folder
                        // and restarts; otherwise only the list refreshes.
                        if(delList.size() > 0) {
                            boolean delCur = false;
                            for(DB.FileInfo fi: delList){
                                if(DB.isStartFilePath(fi)){
                                    delCur = true;
                                    break;
                                };
                            }

                            final boolean finalDelCur = delCur;
                            MainActivity.getInst().showDialogSaveBeforeRestart(delCur, new Utils.Event() {
                                @Override
                                public void exec() {
                                    final AlertDialog.Builder dlg = Utils.getCustomDialog(
                                            new Analytics.CatStr("filles_will_delete"),
                                            S.g(R.string.total_0_filles_will_delete_are_you_sure, delList.size())
                                    );
                                    dlg.setNegativeButton(R.string.cancel, null);
                                    dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int arg) {
                                            for(DB.FileInfo fi: delList){
                                                fi.del();
                                            }
                                            if(finalDelCur) {
                                                Utils.deleteFolder(DB.getSdcarddir());
                                                MainActivity.getInst().restartApplication("finalDelCur", null, false, false);
                                            }else
                                                refresh1("total_0_filles_will_delete_are_you_sure");
                                        }
                                    });
                                    dlg.create().show();
                                }
                            });
                        }
                        // The restore option collects nothing to delete, so only this branch acts:
                        // it restores the entry and restarts once the save prompt finishes.
                        if (opt == MainActivity.HistUpdateOpt.restor) {
                            MainActivity.getInst().showDialogSaveBeforeRestart(new Utils.Event() {
                                @Override
                                public void exec() {
                                    fileInfo.restor();
                                    MainActivity.getInst().restartApplication("HistUpdateOpt.restor", null, false, false);
                                }
                            });
                        }
                        // Runs at once, before any dialog is confirmed. A confirmed deletion
                        // without restart refreshes again.
                        refresh1("");
                    }

                    // Builds the per-row menu. For a real entry the comment field's hint shows the
                    // existing comment and the title shows the entry's date. For a null entry the
                    // field is hidden and the title is the demo string.
                    @Override
                    public boolean onLongClick(View v) {
                        Utils.vib();

                        LayoutInflater inflater = LayoutInflater.from(MainActivity.getInst());
                        View view = inflater.inflate(R.layout.alert_comment, null);
                        final EditText comment_et = (EditText) view.findViewById(R.id.comment_et);
                        if (fileInfo != null) {
                            if (fileInfo.comment != null &&
                                fileInfo.comment.length() > 0) {
                                comment_et.setHint(fileInfo.comment);
                            } else
                                comment_et.setHint(R.string.comment);
                        } else {
                            comment_et.setVisibility(View.GONE);
                        }

                        String title = fileInfo != null ? fileInfo.getDateStr(false) : S.g(R.string.demo);
                        SingleChoiceDialog dialog = new SingleChoiceDialog(new Analytics.CatStr("demo"), title);
                        // Records the field's text at dialog creation, before the user can type.
                        dialog.analyticsVars.put("Comment", comment_et.getText().toString());
                        if(fileInfo != null)
                            dialog.dialogview = view;

                        // Row 0 (files[last]) gets no restore, view-only or delete-before option.
                        if (fileInfo != null && position != 0) {
                            dialog.addOpt(dialog.new Opt(R.string.restore) {
                                @Override
                                void onClick() {
                                    update(MainActivity.HistUpdateOpt.restor, comment_et.getText().toString());
                                }
                            });
                        }

                        // Offered only to users without the googledrive subscription. It runs the
                        // pro check rather than any upload.
                        if (!Utils.isSubscribed("googledrive")) {
                            dialog.addOpt(dialog.new Opt(R.string.save_to_google_drive) {
                                @Override
                                void onClick() {
                                    Utils.chkPro("googledrive", S.g(R.string.save_to_google_drive), false, null, null);
                                }
                            });
                        }
                        if (position != 0) {
                            dialog.addOpt(dialog.new Opt(R.string.view_only) {
                                @Override
                                void onClick() {
                                    // Restarts the app with fileInfo in view-only mode once the
                                    // save prompts finish.
                                    MainActivity.getInst().showDialogSaveBeforeRestart(new Utils.Event() {
                                        @Override
                                        public void exec() {
                                            MainActivity.getInst().showDialogSaveBeforeRestart(new Utils.Event() {
                                                @Override
                                                public void exec() {
                                                    MainActivity.getInst().restartApplication("view_only", fileInfo, false, true);
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        }

                        // Offered even for a null entry. There, onlyThis1 compares every file with
                        // null, so every file lands in delList.
                        dialog.addOpt(dialog.new Opt(R.string.only_this_date) {
                            @Override
                            void onClick() {
                                update(MainActivity.HistUpdateOpt.onlyThis1, comment_et.getText().toString());
                            }
                        });
                        if (fileInfo != null) {
                            dialog.addOpt(dialog.new Opt(R.string.del_this_date) {
                                @Override
                                void onClick() {
                                    update(MainActivity.HistUpdateOpt.onlyThis0, comment_et.getText().toString());
                                }
                            });
                        }
                        if (fileInfo != null && position != 0) {
                            dialog.addOpt(dialog.new Opt(R.string.del_all_befor_date) {
                                @Override
                                void onClick() {
                                    update(MainActivity.HistUpdateOpt.delBefore, comment_et.getText().toString());
                                }
                            });
                        }
                        if (fileInfo != null) {
                            dialog.addOpt(dialog.new Opt(R.string.del_all_after_date) {
                                @Override
                                void onClick() {
                                    update(MainActivity.HistUpdateOpt.delAfter, comment_et.getText().toString());
                                }
                            });
                        }
                        if (fileInfo != null) {
                            // The edit option uses opt non, which deletes nothing, so it only
                            // saves the comment and refreshes.
                            dialog.addOpt(true, dialog.new Opt(R.string.edit) {
                                @Override
                                void onClick() {
                                    update(MainActivity.HistUpdateOpt.non, comment_et.getText().toString());
                                }
                            });
                        }
                        // After OK, the last_db_file_name setting is reset to its default.
                        dialog.onPostOk.add(new Utils.BEvent() {
                            @Override
                            public void exec(boolean v) {
                                SP.last_db_file_name.setDefault();
                            }

                        });
                        dialog.show();
                        return true;
                    }
                });

                return convertView;
            }
        });
        refresh1("");
    }

    /**
     * Does nothing when there are no files. After confirmation it resets settings, moves the
     * database folder aside and restarts.
     */
    private void onActionDelAll(){
        if(files == null || files.length == 0)
            return;

        final AlertDialog.Builder dlg = Utils.getCustomDialog(
                new Analytics.CatStr("filles_will_delete"),
                S.g(R.string.total_0_filles_will_delete_are_you_sure, files.length)
        );
        dlg.setNegativeButton(R.string.cancel, null);
        dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg) {
                SP.onActionSetDefault();
                DB.moveDbFolderToDel();
                MainActivity.getInst().restartApplication("onActionDelAll", null, false, false);
            }
        });
        dlg.create().show();
    }

    @Override
    public boolean onOptionsItem(MenuItem item){
        _log("onOptionsItem");
        
        int i = item.getItemId();
        if(i == R.id.action_del_all){
            onActionDelAll();
            return true;
        }

        return false;
    }

    public List getMenuItems() {
        // Returning null hides delete-all. This reads the cache, which is null right after
        // refresh1 until getCount reloads it.
        if(files == null || files.length == 0)
            return null;
        return new ArrayList(Collections.singletonList(R.id.action_del_all));
    }


    @Override
    public void refresh1(String from) {
        // Called before initView, this returns without touching the cache.
        if(_hist_list_view == null /* ui was not init*/)
            return;

        super.refresh1(from);
        // Clearing the cache before notifying makes the adapter's getCount reload fresh data.
        files = null;
        ((BaseAdapter)_hist_list_view.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public int getTabTxtId() {
        return R.string.history;
    }

    @Override
    public Runnable getGenEditClick(int position){
        // Returns null, meaning no edit action, unless Config.EN_HIST_GEN_EDIT is set.
        if(!Config.EN_HIST_GEN_EDIT)
            return null;

        return MainActivity.getInst().getGenEditLlongPressToast(position);
    }
}
