/*
 * Builds the intent used to share a text and subject. The chooser is ranked by how each installed
 * send target's package and activity name match a preference list and an exclusion list. getIntent
 * tries the ranked chooser first and falls back to a plain text/plain ACTION_SEND intent if the
 * chooser build returns null or throws. The highest-ranked targets go into the chooser as extra
 * labeled intents, and the single lowest-ranked target becomes its base intent.
 */
package com.talmezo.renta;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

class Share {

	private void _log(String msg) {
		Utils.logv("Share", "" + msg);
	}

	/**
	 * Each call returns a new intent, so the copies used for every target can be changed
	 * independently. The subject is not set here.
	 */
	private Intent getIntentAll() {
		_log("getIntentAll");
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, extra_txt);
		int flags = 0;
		flags |= Intent.FLAG_ACTIVITY_NEW_TASK;
		flags |= Intent.FLAG_ACTIVITY_NO_HISTORY;
		intent.setFlags(flags);
		intent.setType("text/plain");
		return intent;
	}

	final String extra_txt;
	final String extra_subject;

	public Share(String extra_txt, String extra_subject) {
		this.extra_txt = extra_txt;
		this.extra_subject = extra_subject;
	}

	/**
	 * The no-argument form shares a fixed link, with the app name string as the subject.
	 */
	public Share() {
		this.extra_txt = "https://play.google.com/store/apps/details?id=com.talmezo.renta";
		this.extra_subject = S.g(R.string.app_name);
	}

	public Intent getIntent() {
		_log("getShareIntent 0");
		try {
			Intent intentAll = __getIntent();
			if(intentAll != null)
				return intentAll;
		} catch (Exception e) {
			_log("getShareIntent 1");
			_log(Utils.Exp2Str(1050L, e));
		}
		return getIntentAll();
	}

	private Intent __getIntent() {

		// Each entry is used as a regular expression, not a literal, so dots match any character
		// and "google.*plus" spans any text between its parts. The earlier an entry is in the
		// list, the higher its rank.
		final String[] orderedKeys = {
				"com.android.mms",
				"gmail",
				"com.android.email",
				"google.*plus",
				"whatsapp",
				"viber",
				"skype",
		};

		final String[] excludedKeys = {
				"androidterm.TermHere",
				"flipboard",
				"FileShareClient",
				"diotek.smemo",
				"ESFileSharingActivity",
				"SaveToESActivity",
				"freeppmobile",
				"com.any.package",
				"net.other.package",
				"com.android.bluetooth",
				"com.dropbox.android.activity.DropboxSendTo",
				"com.official.morfix",
				"dropbox",
		};

		Intent intent = getIntentAll();
		final PackageManager packageManager = MainActivity.getInst().getPackageManager();
		List<ResolveInfo> resolvesInfo = packageManager.queryIntentActivities(intent, 0);
		final HashMap<ResolveInfo, Integer> resolvesInfoInfo = new HashMap<>();
		for (int i = 0; i < resolvesInfo.size(); ++i) {
			ResolveInfo ri = resolvesInfo.get(i);
			// The match runs on package name and activity name concatenated, so a key can select a
			// single activity within a package.
			String packageName = "" + ri.activityInfo.packageName + ri.activityInfo.name;
			int rank = -1;
			int excludedInd = -1;
			for (int n = 0; n < orderedKeys.length; n++) {
				String key = orderedKeys[n].toLowerCase();
				// Both sides are lowercased, so matching ignores case. The wrapping "^.*" and
				// ".*$" turn the regex match into a substring-style search.
				if (packageName.toLowerCase().matches("^.*" + key + ".*$")) {
					rank = n;
					break;
				}
			}
			for (int n = 0; n < excludedKeys.length; n++) {
				String key = excludedKeys[n].toLowerCase();
				if (packageName.toLowerCase().matches("^.*" + key + ".*$")) {
					excludedInd = n;
					break;
				}
			}
			_log("getShareIntent " + "found0=" + excludedInd + " found1=" + rank + " packageName=" + packageName);
			// A preferred match wins over an exclusion. Unmatched, non-excluded targets share rank
			// orderedKeys.length (7), which places them after every preferred one.
			if (rank < 0) {
				if (excludedInd >= 0)
					continue;
				rank = orderedKeys.length;
			}
			resolvesInfoInfo.put(ri, rank);
		}

		List<ResolveInfo> resolvesInfoOrderd = new ArrayList<>(resolvesInfoInfo.keySet());
		for (int i = 0; i < resolvesInfoOrderd.size(); ++i) {
			Integer orderI = resolvesInfoInfo.get(resolvesInfoOrderd.get(i));
			_log("resolvesInfoOrderd 0 " + i + " " + resolvesInfoOrderd.get(i).activityInfo.packageName + " " + orderI);
		}
		// Sorts by rank, then by package name. Ranks are never null here because every list
		// element came from the map's keys.
		Collections.sort(resolvesInfoOrderd, new Comparator<ResolveInfo>() {
			@Override
			public int compare(ResolveInfo o1, ResolveInfo o2) {
				String a = o1.activityInfo.packageName;
				String b = o2.activityInfo.packageName;
				Integer orderA = resolvesInfoInfo.get(o1);
				Integer orderB = resolvesInfoInfo.get(o2);
				_log("resolvesInfoOrderd cmp ," + a + "," + b + "," + orderA + "," + orderB);
				int ansInt = orderA.compareTo(orderB);
				if (ansInt != 0)
					return ansInt;
				return a.compareTo(b);
			}
		});
		// If every target is excluded or none exist, returning null sends getIntent to the plain
		// fallback.
		if (resolvesInfoOrderd.size() == 0)
			return null;

		for (int i = 0; i < resolvesInfoOrderd.size(); ++i) {
			Integer orderI = resolvesInfoInfo.get(resolvesInfoOrderd.get(i));
			_log("resolvesInfoOrderd 1 " + i + " " + resolvesInfoOrderd.get(i).activityInfo.packageName + " " + orderI);
		}
		intent = getIntentAll();
		// After sorting, the last entry is the lowest ranked, or the alphabetically last among
		// unmatched ones. It becomes the chooser's base intent, restricted to its package, and is
		// removed so it is not listed twice.
		String packageNameDefault = resolvesInfoOrderd.get(resolvesInfoOrderd.size() - 1).activityInfo.packageName;
		resolvesInfoOrderd.remove(resolvesInfoOrderd.size() - 1);
		intent.setPackage(packageNameDefault);
		_log("resolvesInfoOrderd packageName=" + packageNameDefault);
		List<LabeledIntent> intentList = new ArrayList<>();
		for (int i = 0; i < resolvesInfoOrderd.size(); ++i) {
			ResolveInfo ri = resolvesInfoOrderd.get(i);
			String p = ri.activityInfo.packageName;
			_log("getShareIntent add packageName=" + p + " name=" + ri.activityInfo.name);
			Intent share = getIntentAll();
			share.setComponent(new ComponentName(p, ri.activityInfo.name));
			// Only the labeled extra targets carry EXTRA_SUBJECT; the base intent built above does
			// not.
			share.putExtra(Intent.EXTRA_SUBJECT, extra_subject);
			intentList.add(new LabeledIntent(share, p, ri.loadLabel(packageManager), ri.icon));
		}
		LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);
		Intent chooserIntent = Intent.createChooser(intent, "Renta");
		// The remaining targets are offered as initial entries, in sorted order, alongside the
		// base intent.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
		chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
		return chooserIntent;
	}
}
