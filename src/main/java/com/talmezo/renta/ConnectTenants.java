/*
 * Lists the tenants under the current apartments tree, with per-row actions for contacting them,
 * opening their apartment, deleting past tenants, and choosing a sort order. refresh1 fills cached
 * lists of tenant details, and maps from each detail to its tenant, apartments and level, then
 * installs an adapter over _curList. updateCurList copies the default or the full cached list,
 * sorts it on a background thread by the current mode, and publishes it on the UI thread. The
 * adapter, the comparator and the menu handlers all read the sort mode, the show-all flag and the
 * caches. onCreateView must run before refresh1 does any work.
 */
package com.talmezo.renta;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConnectTenants extends SecondaryFragment {
    private View _view;
    /**
     * Starts in payment order, but refresh1 switches it to DEBT while building the caches if any
     * current tenant has a negative balance.
     */
    private TenantSortMode currentMode = TenantSortMode.PAYMENT;
    private boolean _all = false;
    private ListView _listView1;
    /**
     * False shows _allDitail0, which holds at most one detail per current tenant; true shows
     * _allDitail1, which holds every detail whose original string is unique. The first list is a
     * subset of the second.
     */
    private boolean _show_all_tenant = false;
    /**
     * Size of the default list, reported by getActionDetails.
     */
    int _last_tenants_cnt = 0;
    /**
     * The five collections below are filled together by refresh1 and then reused; a detail's level
     * in _ditail2lvl runs from 0 to 3.
     */
    List _allDitail1 = new ArrayList<DB.Tenant.Ditail>();
    List _allDitail0 = new ArrayList<DB.Tenant.Ditail>();
    Map _ditail2Apartments = new HashMap<DB.Tenant.Ditail, DB.Apartments>();
    Map _ditail2Tenant = new HashMap<DB.Tenant.Ditail, DB.Tenant>();
    Map _ditail2lvl = new HashMap<DB.Tenant.Ditail, Integer>();


    /**
     * Backing list of the adapter; updateCurList replaces it whole on the UI thread rather than
     * editing it.
     */
    List _curList = new ArrayList<DB.Tenant.Ditail>();

    public boolean isNameMode() {
        return currentMode == TenantSortMode.NAME;
    }

    public boolean isPaymentMode() {
        return currentMode == TenantSortMode.PAYMENT;
    }

    public boolean isEndingMode() {
        return currentMode == TenantSortMode.ENDING;
    }

    public boolean isDebtMode() {
        return currentMode == TenantSortMode.DEBT;
    }

    /**
     * The re-sort runs asynchronously and does nothing before the adapter exists.
     */
    public void setSortMode(TenantSortMode newSortMode) {
        currentMode = newSortMode;
        updateCurList();
    }


    private DB.Apartments _curApartments = DB.getMainApartmentsTree();

    //------------------------------------------------------------------------------------------------------------------------
    static void _log(String msg) {
        Utils.logv("AlertsFrag", msg);
    }

    /**
     * Returns this for chaining; the caches are built only while they are empty, so a new tree
     * does not change lists that were already built.
     */
    ConnectTenants setCurApartments(DB.Apartments curApartments) {
        _curApartments = curApartments;
        return this;
    }

    @Override
    public void refresh1(String str) {
        _log("refresh " + str);
        // Both _view and _listView1 are set only in onCreateView, so earlier calls do nothing.
        if (_view == null || _curApartments == null) return;


        // The caches are rebuilt only when all five are empty; once any tenant detail is cached,
        // later calls skip straight to rebinding the adapter.
        if (_allDitail1.size() == 0 && _allDitail0.size() == 0 && _ditail2Apartments.size() == 0 && _ditail2Tenant.size() == 0 && _ditail2lvl.size() == 0) {
            final DB.Apartments curApartments = _curApartments;
            Map ditail2Apartments = new HashMap<DB.Tenant.Ditail, DB.Apartments>();
            // The non-current set is iterated, and the current set below is used only for
            // membership checks.
            final Set<DB.Tenant> alltenant = curApartments != null ? curApartments.getAllsTenant(false) : null;
            final Set<DB.Tenant> cur_tenant = curApartments != null ? curApartments.getAllsTenant(true) : null;

            List ditail1 = new LinkedList<DB.Tenant.Ditail>();
            List ditail0 = new LinkedList<DB.Tenant.Ditail>();
            Map ditail2Tenant = new HashMap<DB.Tenant.Ditail, DB.Tenant>();
            Map ditail2lvl = new HashMap<DB.Tenant.Ditail, Integer>();
            // Deduplicates by getOrig across all tenants, so only the first detail with a given
            // original string enters ditail1 or ditail0 or gets a tenant mapping; later duplicates
            // keep only their level and apartments entries.
            Set<String> allnames = new HashSet<String>();
            if (alltenant != null) {
                for (DB.Tenant tn : alltenant) {
                    List ditales = tn.getDitales();
                    if (ditales == null) continue;

                    // Any single current tenant with a negative balance forces DEBT order.
                    if (tn.getDebtHndl().isMinus() && tn.isCurTenant()) {
                        currentMode = TenantSortMode.DEBT;
                    }

                    boolean is_first = true;
                    for (DB.Tenant.Ditail ditail : (List<DB.Tenant.Ditail>) ditales) {
                        if (ditail == null) continue;
                        if (tn.apartments == null) continue;

                        // Levels: 0 by default, 1 if the apartments setting is enabled, 2 for a
                        // detail of a tenant in the current set, 3 for that tenant's first such
                        // detail. For example, a current tenant with unique details A then B, in
                        // an enabled apartments, gives A level 3 (and A enters ditail0) and B
                        // level 2.
                        ditail2lvl.put(ditail, 0);

                        ditail2Apartments.put(ditail, tn.apartments);
                        if (tn.apartments.setting.enable) {
                            ditail2lvl.put(ditail, 1);
                        }

                        String orig = ditail.getOrig();
                        if (allnames.contains(orig)) continue;
                        allnames.add(orig);

                        // The list membership check is linear, and guards only against the same
                        // detail object appearing twice.
                        if (!ditail1.contains(ditail))
                            ditail1.add(ditail);

                        if (cur_tenant.contains(tn) && !cur_tenant.contains(ditail)) {
                            ditail2lvl.put(ditail, 2);
                            if (is_first) {
                                ditail2lvl.put(ditail, 3);
                                ditail0.add(ditail);
                                is_first = false;
                            }
                        }

                        // Every detail added to ditail1 reaches this line, so every listed detail
                        // has a tenant mapping, which getView and the comparator rely on.
                        ditail2Tenant.put(ditail, tn);
                    }
                }
            }

            // The finished collections are swapped in only after the loop completes.
            _allDitail1 = ditail1;
            _allDitail0 = ditail0;
            _ditail2Apartments = ditail2Apartments;
            _ditail2Tenant = ditail2Tenant;
            _ditail2lvl = ditail2lvl;
            _last_tenants_cnt = ditail0.size();
        }


        // A new adapter is created on every refresh1; it reads _curList and the caches at bind
        // time.
        _tenantAdapter = new BaseAdapter() {

            // fontsSize maps a row position to its notice text size in pixels, and minFontSize
            // holds the smallest size seen; together they equalize the notice text across rows.
            Map fontsSize = new HashMap();
            float minFontSize = 0;

            @Override
            public int getCount() {
                return _curList.size();
            }

            @Override
            public Object getItem(int i) {
                return _curList.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(final int i, View view, ViewGroup viewGroup) {
                final DB.Tenant.Ditail ditail = (DB.Tenant.Ditail) _curList.get(i);

                // Recycled rows carry their PlaceHolder as the view tag; a new row is inflated and
                // tagged only when there is none.
                PlaceHolder holder = null;
                if (view != null) {
                    holder = (PlaceHolder) view.getTag();
                }

                if (holder == null) {
                    holder = new PlaceHolder();
                    LayoutInflater inflater = (LayoutInflater) MainActivity.getInst().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.row_connect_tenant, null);

                    LinearLayout connect_tenant_ll = (LinearLayout) view.findViewById(R.id.connect_tenant_ll);
                    Utils.chkReversLayout1(connect_tenant_ll);

                    holder.tenant_name = (TextView) view.findViewById(R.id.tenant_name);
                    holder.tenant_image_view = (ImageView) view.findViewById(R.id.tenant_image_view);
                    holder.tenant_notif_msg = (TextView) view.findViewById(R.id.tenant_notif_msg);
                    holder.connect_tenant_ll = connect_tenant_ll;

                    view.setTag(holder);
                }

                // Reset on every bind in scaled-pixel units, the unit the single-argument setter
                // uses, before the equalizing pass at the end may shrink it.
                holder.tenant_notif_msg.setTextSize(150);

                final DB.Apartments curApartments = ((DB.Tenant) _ditail2Tenant.get(ditail)).apartments;
                DB.Tenant curTenant = (DB.Tenant) _ditail2Tenant.get(ditail);
                // Current tenants in payment or name mode show the next-date text; otherwise debt
                // mode shows the balance text and ending mode shows the end date in black.
                if (curTenant.isCurTenant() && (isPaymentMode() || isNameMode())) {
                    curApartments.updateNextDateTextView("ConnectTenants", holder.tenant_notif_msg, true);
                } else {
                    if (isDebtMode()) {
                        DB.Tenant tenant = (DB.Tenant) _ditail2Tenant.get(ditail);
                        holder.tenant_notif_msg.setText(tenant.getDebtHndl().BalanceOrDebtTxt());
                    }
                    if (isEndingMode()) {
                        DB.Tenant tenant = (DB.Tenant) _ditail2Tenant.get(ditail);
                        holder.tenant_notif_msg.setText(tenant.getEnded());
                        holder.tenant_notif_msg.setTextColor(Utils.GetBlackColor());
                    }
                }

                // In these three modes the text is red when the balance is negative and black
                // otherwise; ending mode keeps the black set above.
                if (isDebtMode() || isNameMode() || isPaymentMode()) {
                    holder.tenant_notif_msg.setTextColor(curTenant.getDebtHndl().isMinus() ? Utils.getRedColor() : Utils.GetBlackColor());
                }

                // Past tenants are always gray, overriding the colors set above.
                if (!curTenant.isCurTenant()) {
                    holder.tenant_notif_msg.setTextColor(Color.GRAY);
                }

                final String tenantName = ditail.getName();
                holder.tenant_name.setText(tenantName);
                // The image opens the contact screen only after the contact-permission check,
                // which prompts with the tenant's name.
                holder.tenant_image_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Utils.vib();
                        MainActivity.getInst().runifHaveContactPermissions(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.getInst().openContactActivity(ditail, false);
                            }
                        }, S.g(R.string.make_conntact_with, tenantName));
                    }
                });

                UpdateOnSearch(holder.connect_tenant_ll);

                final DB.Tenant tenant = (DB.Tenant) _ditail2Tenant.get(ditail);


                // A row tap builds a radio-style dialog: messaging options first, then sorting and
                // show-all, then options that depend on whether the tenant is current, and finally
                // contact and edit.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Utils.vib();

                        SingleChoiceDialog dialog = new SingleChoiceDialog(new Analytics.CatStr("ConnectTenants"), tenantName);
                        dialog.setSelectRadioMode();

                        dialog.addOpt(dialog.new Opt(R.string.WhatsApp) {
                            @Override
                            void onClick() {
                                // Each messaging option runs through Utils.testLimitSms; exec
                                // returns on success, logs any exception with code 1009, and falls
                                // through to the not-found dialog whenever sending returns false
                                // or throws.
                                Utils.testLimitSms(name, new Utils.Event() {
                                    @Override
                                    public void exec() {
                                        try {
                                            Utils.vib();
                                            Analytics.send(Analytics.Category.ConnectTenants, "WhatsApp");
                                            if (Utils.sendWhatsApp(ditail)) return;
                                        } catch (Exception e) {
                                            _log(Utils.Exp2Str(1009, e));
                                        }
                                        showNotFoundDialog(ditail);
                                    }
                                });
                            }
                        });

                        dialog.addOpt(dialog.new Opt(S.g(R.string.call, tenantName)) {
                            @Override
                            void onClick() {
                                Utils.testLimitSms(name, new Utils.Event() {
                                    @Override
                                    public void exec() {
                                        try {
                                            Utils.vib();
                                            Analytics.send(Analytics.Category.ConnectTenants, "Call");
                                            if (MainActivity.getInst().callTo(ditail)) return;
                                        } catch (Exception e) {
                                            _log(Utils.Exp2Str(1009, e));
                                        }
                                        showNotFoundDialog(ditail);
                                    }
                                });
                            }
                        });

                        dialog.addOpt(dialog.new Opt(S.g(R.string.SMS, tenantName)) {
                            @Override
                            void onClick() {
                                Utils.testLimitSms(name, new Utils.Event() {
                                    @Override
                                    public void exec() {
                                        try {
                                            Utils.vib();
                                            Analytics.send(Analytics.Category.ConnectTenants, "Sms");
                                            if (MainActivity.getInst().openMsgTo(ditail)) return;
                                        } catch (Exception e) {
                                            _log(Utils.Exp2Str(1009, e));
                                        }
                                        showNotFoundDialog(ditail);
                                    }
                                });
                            }
                        });

                        // Opens the same sort chooser as the edit button at index 0.
                        dialog.addOpt(dialog.new Opt(S.g(R.string.sort_by)) {
                            @Override
                            void onClick() {
                                getGenEditClick(0).run();
                            }
                        });

                        dialog.addOpt(dialog.new Opt(S.g(R.string.show_all)) {
                            @Override
                            void onClick() {
                                onActionShowAll();
                            }
                        });

                        // Current tenants get navigation, document and nickname options; a past
                        // tenant gets delete instead.
                        if (tenant.isCurTenant()) {
                            dialog.addOpt(dialog.new Opt(S.g(R.string.apartment)) {
                                @Override
                                void onClick() {
                                    MainActivity.getInst().goToTenantAprtmnt((DB.Apartments) _ditail2Apartments.get(ditail));
                                }
                            });

                            // Both options pass their own label through getOptName to
                            // goToTenantAprtmnt, alongside the detail's apartments.
                            for (int txtId : new int[]{R.string.payment, R.string.alerts}) {
                                dialog.addOpt(dialog.new Opt(txtId) {
                                    @Override
                                    void onClick() {
                                        MainActivity.getInst().goToTenantAprtmnt((DB.Apartments) _ditail2Apartments.get(ditail), getOptName());
                                    }
                                });
                            }

                            dialog.addOpt(dialog.new Opt(R.string.add_document) {
                                @Override
                                void onClick() {
                                    AddNewDocFileHndl.ShowAddDocDialog((DB.Tenant) _ditail2Tenant.get(ditail));
                                }
                            });

                            dialog.addOpt(dialog.new Opt(R.string.nickname) {
                                @Override
                                void onClick() {
                                    MainActivity.getInst().showForNikPopup(((DB.Tenant) _ditail2Tenant.get(ditail)).getDitales(), ditail);
                                }
                            });
                        } else {
                            dialog.addOpt(dialog.new Opt(R.string.del) {
                                @Override
                                void onClick() {
                                    // Only this row's tenant is passed for deletion, and
                                    // full_refresh runs from the callback that deleteLogs
                                    // receives.
                                    Set<DB.Tenant> tenantList = new HashSet<DB.Tenant>() {
                                    };
                                    tenantList.add(tenant);
                                    // refresh1 keeps its cached lists, so the tabs are rebuilt
                                    // without the deleted tenant.
                                    DB.deleteLogs(new Runnable() {
                                        @Override
                                        public void run() {
                                            MainActivity.getInst().full_refresh("tenant.delete");
                                        }
                                    }, tenantList, null, curApartments, false, null, null);
                                }
                            });
                        }

                        dialog.addOpt(dialog.new Opt(R.string.contact) {
                            @Override
                            void onClick() {
                                Utils.vib();
                                MainActivity.getInst().openContactActivity(ditail, false);
                            }
                        });
                        dialog.addOpt(dialog.new Opt(R.string.edit) {
                            @Override
                            void onClick() {
                                Utils.vib();
                                MainActivity.getInst().openContactActivity(ditail, true);
                                // The contact photo for this detail is invalidated right after the
                                // editor is opened.
                                Utils.invalidContactPhoto(ditail);
                            }
                        });

                        dialog.vib = true;
                        dialog.show();

                    }
                });


                // getTextSize() returns pixels, so the stored minimum and the 30 threshold are
                // compared in pixels and the minimum is applied in pixels.
                float curFontSize = holder.tenant_notif_msg.getTextSize();
                // Records this row's size by position, then recomputes the minimum over all
                // recorded rows. If the minimum changed and more than one row is recorded, a
                // redraw is posted 10 ms later so rows bound earlier pick up the smaller size. For
                // example, row 0 at 120 px and then row 1 at 90 px moves the minimum to 90 and
                // rebinds row 0 at 90.
                if (!fontsSize.containsKey(curFontSize) || ((Float) fontsSize.get(i)).floatValue() != curFontSize) {
                    fontsSize.put(i, curFontSize);
                    float old = minFontSize;
                    minFontSize = curFontSize;
                    for (Object o : fontsSize.values()) {
                        float v = ((Float) o).floatValue();
                        if (v < minFontSize)
                            minFontSize = v;
                    }
                    if (old != minFontSize && fontsSize.size() > 1) {
                        MainActivity.getInst().handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                _tenantAdapter.notifyDataSetChanged();
                            }
                        }, 10);
                    }
                }
                // A minimum of 30 px or less is never applied.
                if (curFontSize != minFontSize && minFontSize > 30)
                    holder.tenant_notif_msg.setTextSize(TypedValue.COMPLEX_UNIT_PX, minFontSize);

                return view;
            }
        };

        // The list stays empty until the background sort started next publishes its result.
        _listView1.setAdapter(_tenantAdapter);
        updateCurList();

        View.OnClickListener singleUpdate = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateCurList();
            }
        };
    }

    /**
     * Null until refresh1 runs with a view; updateCurList checks for it.
     */
    BaseAdapter _tenantAdapter = null;
    /**
     * Generation counter: each updateCurList call takes the next value, and a result is published
     * only if no newer call started. For example, if sorts 1 and 2 overlap and sort 1 finishes
     * last, its list is dropped.
     */
    int _sortGen = 0;


    private void updateCurList() {
        if (_tenantAdapter == null) return;
        // Mode flags are captured before the thread starts so a mode change mid-sort cannot mix
        // two orders; only the latest call's result is published.
        final boolean end = isEndingMode(), debt = isDebtMode(), next = isPaymentMode(), name = isNameMode();
        final int gen = ++_sortGen;
        new Thread() {
            @Override
            public void run() {
                // Copies the cached list so sorting never reorders the cache; the show-all flag is
                // read here on the worker thread, not captured beforehand.
                final List tmpList = new ArrayList(_show_all_tenant ? _allDitail1 : _allDitail0);
                SortTenant(tmpList, end, debt, next, name);
                MainActivity.getInst().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (gen != _sortGen) return;
                        _curList = tmpList;
                        _tenantAdapter.notifyDataSetChanged();
                    }
                });
            }
        }.start();
    }


    /**
     * View holder stored as each row's tag.
     */
    class PlaceHolder {
        TextView tenant_name;
        ImageView tenant_image_view;
        TextView tenant_notif_msg;
        LinearLayout connect_tenant_ll;
    }

    ;

    /**
     * Exactly one mode is current, so exactly one of the comparator's mode flags is true.
     */
    public enum TenantSortMode {NAME, PAYMENT, ENDING, DEBT}

    ;

    /**
     * The title comes from the detail, and OK simply dismisses the dialog.
     */
    final void showNotFoundDialog(DB.Tenant.Ditail ditail) {
        String title = ditail.getNotFoundTitle();
        AlertDialog.Builder builder = Utils.getCustomDialog(new Analytics.CatStr("showNotFound"), title);
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }

    /**
     * Collections.sort is stable, so details that compare equal keep their order from the cached
     * list.
     */
    private void SortTenant(List<DB.Tenant.Ditail> tmplist, final boolean endingMode, final boolean debtMode, final boolean paymentMode, final boolean nameMode) {
        if (tmplist == null || _ditail2Tenant == null) return;

        Comparator comp = new Comparator<DB.Tenant.Ditail>() {
            public int compare(DB.Tenant.Ditail aa, DB.Tenant.Ditail bb) {
                try {
                    // return name
                    if (_ditail2Tenant == null) return 0;
                    if (aa == null) return 0;
                    if (bb == null) return 0;
                    // Name mode is a case-sensitive string comparison that ignores level and
                    // current status.
                    if (nameMode)
                        return aa.getName().compareTo(bb.getName());

                    // higher level first
                    int lvl_cmp = ((Integer) _ditail2lvl.get(bb)).compareTo((Integer) _ditail2lvl.get(aa));
                    if (lvl_cmp != 0) return lvl_cmp;

                    DB.Tenant a = (DB.Tenant) _ditail2Tenant.get(aa);
                    DB.Tenant b = (DB.Tenant) _ditail2Tenant.get(bb);

                    if (a == null) return 0;
                    if (b == null) return 0;

                    // Current tenants come before past ones in every mode except name.
                    if (a.isCurTenant() != b.isCurTenant()) {
                        return a.isCurTenant() ? -1 : 1;
                    }
                    // return pymnt
                    if (paymentMode) {
                        // Fewer status-bar days sort first, with the difference cast to int; equal
                        // days are ordered by the status text.
                        DB.StatusBar astatus = a.apartments.getStatusBar();
                        DB.StatusBar bstatus = b.apartments.getStatusBar();
                        if (bstatus.days != astatus.days)
                            return (int) (astatus.days - bstatus.days);
                        return astatus.txt.compareTo(bstatus.txt);
                    }

                    // ending
                    if (endingMode) {
                        String aEnded = a.getEnded();
                        String bEnded = b.getEnded();
                        // An unknown end date placeholder sorts first; two unknown ones are equal.
                        if (aEnded.equals("??-??-??")) return bEnded.equals("??-??-??") ? 0 : -1;
                        if (bEnded.equals("??-??-??")) return 1;
                        Utils.MyDate aDate = new Utils.MyDate(aEnded);
                        Utils.MyDate bDate = new Utils.MyDate(bEnded);
                        // Earlier end dates come first; equal dates fall through, and because only
                        // ending mode is set, they end at return 0.
                        if (bDate.getTimeInMillis() > aDate.getTimeInMillis()) {
                            return -1;
                        }
                        if (bDate.getTimeInMillis() < aDate.getTimeInMillis()) {
                            return 1;
                        }
                    }

                    if (debtMode) {
                        // The signed value difference is scaled by 1000 and truncated, so gaps
                        // under 0.001 compare as equal. For example, -250.5 against 100 gives
                        // -350500, so the smaller value sorts first.
                        return (int) (1000 * (a.getDebtHndl().getSignVal() - b.getDebtHndl().getSignVal()));
                    }

                    return 0;
                } catch (Exception ex) {
                    return 0;
                }
            }
        };

        Collections.sort(tmplist, comp);
    }

    @Override
    public boolean enabled() {
        // The tab is disabled while the main activity is in edit mode.
        return !MainActivity._edit_mode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _log("AlertsFrag onCreateView ");
        // The view and list are created before refresh1, which needs both.
        _view = inflater.inflate(R.layout.connect_tenants_layout, container, false);

        _listView1 = (ListView) _view.findViewById(R.id.connect_tenants_lv);
        refresh1("AlertsFrag");
        return _view;
    }

    /**
     * Null hides the details menu item when the default list is empty.
     */
    String getActionDetails() {
        if (_last_tenants_cnt <= 0) return null;

        return S.g(R.string.tenants) + " = " + _last_tenants_cnt;
    }

    @Override
    public List getMenuItems() {
        _log("getMenuItems");
        List l = new LinkedList();

        if (getActionDetails() != null)
            l.add(R.id.action_details);

        // Because the default list is a subset of the full list, different sizes mean show-all
        // would reveal more rows.
        if (_allDitail0.size() != _allDitail1.size())
            l.add(R.id.action_show_all);

        return l;
    }

    @Override
    public boolean onOptionsItem(MenuItem item) {
        if (item.getItemId() == R.id.action_details) {
            Utils.showActionDetails(getActionDetails(), "getActionDetailsConnectTenants");
            return true;
        }
        if (item.getItemId() == R.id.action_show_all) {
            onActionShowAll();
            return true;
        }
        return false;
    }


    final void onActionShowAll() {
        // Toggles between the default and the full list and re-sorts the result.
        _show_all_tenant = !_show_all_tenant;
        updateCurList();
    }

    @Override
    public Runnable getGenEditClick(int index) {
        // Only edit button 0 has an action.
        if (index != 0) return null;
        // The empty-apartment dialog shows only when both the default and the full list are empty.
        if (_allDitail0.size() == 0 && _allDitail1.size() == 0) {
            return new Runnable() {
                @Override
                public void run() {
                    Utils.getCustomDialog(new Analytics.CatStr("getGenEditClick"), R.string.Apartment_empty)
                            .setPositiveButton(R.string.ok, null).show();
                }
            };
        }

        return new Runnable() {
            @Override
            public void run() {
                // Each choice sets the mode, which triggers an asynchronous re-sort.
                SingleChoiceDialog dialog = new SingleChoiceDialog(new Analytics.CatStr("select n-months"), S.g(R.string.sort_by) + "..");
                dialog.setSelectRadioMode();

                dialog.addOpt(dialog.new Opt(R.string.debt) {
                    @Override
                    void onClick() {
                        setSortMode(TenantSortMode.DEBT);
                    }
                });
                dialog.addOpt(dialog.new Opt(R.string.name) {
                    @Override
                    void onClick() {
                        setSortMode(TenantSortMode.NAME);
                    }
                });
                dialog.addOpt(dialog.new Opt(R.string.payment) {
                    @Override
                    void onClick() {
                        setSortMode(TenantSortMode.PAYMENT);
                    }
                });
                dialog.addOpt(dialog.new Opt(R.string.ending) {
                    @Override
                    void onClick() {
                        setSortMode(TenantSortMode.ENDING);
                    }
                });
                dialog.show();
            }
        };
    }

    @Override
    public boolean IsSupportSearch() {
        return true;
    }

    @Override
    public int getGenEditImg(int index) {
        // Index 0 gets the edit icon; 0 stands for no image at any other index.
        if (index == 0) return R.drawable.edit;
        return 0;
    }

    @Override
    public int getTabTxtId() {
        return R.string.tenants;
    }

}
