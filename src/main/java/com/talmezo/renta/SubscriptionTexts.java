/*
 * Holds the price, period, trial and renewal texts for the premium upgrade. They start from
 * built-in defaults and are replaced from a Play Billing ProductDetails.
 * applyProductDetailsFromPlay calls the synchronized __applyProductDetailsFromPlay, which reads
 * the first offer's pricing phases, turns ISO-8601 billing periods into words, works out a renewal
 * date and writes the public string fields. The two text getters read those fields and can tag
 * their output with whether Play data has been applied. The flag and the timestamp are volatile
 * because the getters read them without the lock.
 */
package com.talmezo.renta;

import com.android.billingclient.api.ProductDetails;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.List;

/**
 * SubscriptionTexts
 * -----------------
 * Centralizes all subscription text strings and dynamic pricing.
 * Updates from Play Billing when available.
 *
 */
public final class SubscriptionTexts {
    // Fields
    String subscriptionPrice = "₪7.00/year";
    /**
     * These defaults start with "-", while the values written by __applyProductDetailsFromPlay
     * never do.
     */
    public String subscriptionPeriod = "-" + "Yearly";
    public String freeTrial = "-" + "No free trial";
    public String renewalDate = "-" + "N/A";
    public String cancellationInfo = "Google Play > Subscriptions";


    // ---- Source tracking ----
    private volatile boolean hasDynamicData = false;
    /**
     * Set, together with hasDynamicData, only at the end of an apply that gets past the null,
     * offer and phase checks. Zero means no such apply has happened yet, and
     * subscriptionLastUpdateIso shows that as "N/A".
     */
    private volatile long lastUpdateEpochMs = 0L;

    /**
     * When true, both text getters append " [dynamic]" or " [defaults]", depending on
     * hasDynamicData.
     */
    boolean SHOW_SOURCE_IN_TEXT = false;

    /** Last update time (ISO-8601) or "N/A" if never updated. */
    String subscriptionLastUpdateIso() {
        if (lastUpdateEpochMs <= 0L) return "N/A";
        // Formats the stored epoch milliseconds in the device's default time zone, including its
        // UTC offset.
        return java.time.ZonedDateTime
                .ofInstant(java.time.Instant.ofEpochMilli(lastUpdateEpochMs), ZoneId.systemDefault())
                .format(java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    /** One-line description using dynamic values when available. */
    String getSubscriptionTextShort() {
        // trial only acts as a flag, since the text below repeats freeTrial itself. For freeTrial
        // "7 days" and price "₪7.00/year", the result is "Premium Upgrade – ₪7.00/year • 7 days
        // free trial". A freeTrial equal to "No free trial", in any letter case, drops the trial
        // part.
        String trial = (freeTrial != null && !freeTrial.equalsIgnoreCase("No free trial") )
                ? " – " + freeTrial + " free trial" : "";
        String base = "Premium Upgrade – " + subscriptionPrice +
                (trial.isEmpty() ? "" : " • " + freeTrial + " free trial");
        return base + (SHOW_SOURCE_IN_TEXT ? (hasDynamicData ? " [dynamic]" : " [defaults]") : "");
    }

    /** Multi-line description using dynamic values when available. */
    String getSubscriptionTextLong() {
        StringBuilder sb = new StringBuilder();
        sb.append("Premium Upgrade – Rental Property Manager").append("\n\n");
        sb.append("• Subscription: ").append(subscriptionPrice).append(" (").append(subscriptionPeriod).append(")").append("\n");

        // renewalDate appears only in the trial branch.
        if (freeTrial != null && !freeTrial.equalsIgnoreCase("No free trial")) {
            sb.append("• Free trial: ").append(freeTrial).append("\n");
            sb.append("• After the trial (").append(renewalDate).append("), ")
                    .append("your subscription renews automatically unless cancelled").append("\n");
        } else {
            sb.append("• Free trial: No free trial").append("\n");
            sb.append("• Subscription renews automatically unless cancelled").append("\n");
        }

        sb.append("• You can cancel anytime in ").append(cancellationInfo).append("\n");
        sb.append("• Payment is managed securely through Google Play");

        sb.append((SHOW_SOURCE_IN_TEXT ? (hasDynamicData ? " [dynamic]" : " [defaults]") : ""));
        return sb.toString();
    }

    /**
     * The ""+ concatenation turns a null text into "null" before it goes to Utils.logv together
     * with the class's simple name.
     */
    private void _log(String text) {
        Utils.logv(SubscriptionTexts.class.getSimpleName(), ""+text);
    }

    SubscriptionTexts() {}
    /**
     * Holds the last status from __applyProductDetailsFromPlay: 0, 1 (no offers), 2 (no phases) or
     * 5 (null details). The starting value 10 matches none of these, so it marks that no apply has
     * returned yet.
     */
    int applyStat = 10;
    /**
     * Wraps the synchronized worker so that any Exception is printed and logged instead of
     * reaching the caller.
     */
    void applyProductDetailsFromPlay(ProductDetails pd) {
        try {
            _log("applyProductDetailsFromPlay -0-");

            applyStat = __applyProductDetailsFromPlay(pd);

            _log("applyProductDetailsFromPlay " + applyStat);
        }
        catch (Exception e) {
            e.printStackTrace();
            _log(e.toString());
        }
    }

    /**
     * Only the first subscription offer is read, and the lock keeps two applies from interleaving
     * their field writes. A return of 0 also follows a caught Throwable, and in that case some
     * fields may already have been written while hasDynamicData stays as it was.
     */
    synchronized int __applyProductDetailsFromPlay(ProductDetails pd) {
        try {
            if (pd == null) {
                _log("applyProductDetailsFromPlay: pd is null");
                return 5;
            }

            List<ProductDetails.SubscriptionOfferDetails> offers = pd.getSubscriptionOfferDetails();
            if (offers == null || offers.isEmpty()) {
                _log("applyProductDetailsFromPlay: no offers");
                return 1;
            }
            ProductDetails.SubscriptionOfferDetails offer = offers.get(0);
            ProductDetails.PricingPhases phases = offer.getPricingPhases();
            if (phases == null || phases.getPricingPhaseList() == null || phases.getPricingPhaseList().isEmpty()) {
                _log("applyProductDetailsFromPlay: no phases");
                return 2;
            }

            String paidPrice = null;        // e.g., "₪7.00"
            String paidPeriod = null;       // e.g., "Yearly"
            String trialDuration = null;    // e.g., "30 days" or "1 month"
            String renewal = "N/A";         // after trial ends
            boolean hasTrial = false;

            // Each zero-priced phase counts as the trial and every other phase as the paid price;
            // with several of one kind, the last one wins. Take phases P1W at 0 and P1Y at a
            // non-zero price: the trial becomes "7 days", the renewal date becomes today plus
            // seven days and the period becomes "Yearly".
            for (ProductDetails.PricingPhase ph : phases.getPricingPhaseList()) {
                long micros = ph.getPriceAmountMicros();
                String period = safe(ph.getBillingPeriod());   // e.g., P1M, P30D, P1Y
                String formatted = safe(ph.getFormattedPrice());

                if (micros == 0L) {
                    hasTrial = true;
                    trialDuration = prettyPeriod(period, "free trial");
                    String next = computeRenewalDateFromIso(period);
                    if (next != null) renewal = next;
                } else {
                    paidPrice = formatted;
                    paidPeriod = prettyPeriod(period, "Yearly");
                }
            }

            // Apply paid info first
            if (paidPrice != null) {
                // The period is appended in lower case, so "₪7.00" with period "Yearly" becomes
                // "₪7.00/yearly". Without a paid phase, the previous price stays.
                subscriptionPrice = paidPrice + (paidPeriod != null ? "/" + paidPeriod.toLowerCase() : "");
            }
            if (paidPeriod != null) {
                subscriptionPeriod = paidPeriod;
            }
            // Without a zero-priced phase the trial fields are reset, so an earlier trial does not
            // carry over to a product that no longer has one.
            if (hasTrial && trialDuration != null) {
                freeTrial = trialDuration;
                renewalDate = renewal; // next charge date after trial
            } else {
                freeTrial = "No free trial";
                renewalDate = "N/A";
            }

            // Mark as dynamic and update timestamp
            hasDynamicData = true;
            lastUpdateEpochMs = System.currentTimeMillis();

            _log("applyProductDetailsFromPlay: " +
                    "source=dynamic, " +
                    "price=" + subscriptionPrice + ", " +
                    "period=" + subscriptionPeriod + ", " +
                    "trial=" + freeTrial + ", " +
                    "renewalDate=" + renewalDate + ", " +
                    "updatedAt=" + subscriptionLastUpdateIso() + "");
        } catch (Throwable t) {
            _log("applyProductDetailsFromPlay: error " + t.getMessage());
        }

        return 0;
    }

    private String safe(String s) { return s == null ? "" : s; }

    /** Makes ISO-8601 period nice (e.g., P1Y → "Yearly", P30D → "30 days"). Fallback supplied. */
    private String prettyPeriod(String iso, String fallback) {
        // Single-unit periods get fixed words, and weeks-only or days-only periods become a day
        // count; anything else is spelled out. P1Y gives "Yearly", P2W gives "14 days", P1M1W
        // gives "1 month 7 days" and P2Y gives "2 years". A period with no non-zero number returns
        // the fallback.
        if (iso == null || iso.isEmpty()) return fallback;
        try {
            // Read each designator's number directly
            int years = extractInt(iso, 'Y');
            int months = extractInt(iso, 'M');
            int weeks = extractInt(iso, 'W');
            int days = extractInt(iso, 'D');

            if (years == 1 && months == 0 && weeks == 0 && days == 0) return "Yearly";
            if (years == 0 && months == 1 && weeks == 0 && days == 0) return "Monthly";
            if (years == 0 && months == 0 && weeks > 0 && days == 0) return (weeks * 7) + " days";
            if (years == 0 && months == 0 && weeks == 0 && days > 0) return days + " days";

            // Compose e.g. "1 month 7 days"
            StringBuilder sb = new StringBuilder();
            if (years > 0) sb.append(years).append(years == 1 ? " year " : " years ");
            if (months > 0) sb.append(months).append(months == 1 ? " month " : " months ");
            int totalDays = days + weeks * 7;
            if (totalDays > 0) sb.append(totalDays).append(totalDays == 1 ? " day " : " days ");
            String out = sb.toString().trim();
            return out.isEmpty() ? (fallback != null ? fallback : iso) : out;
        } catch (Throwable ignored) {
            return fallback != null ? fallback : iso;
        }
    }

    private int extractInt(String iso, char designator) {
        // Reads the run of digits just before the first occurrence of the designator. In "P30D",
        // 'D' is at index 3, the backward walk stops at 'P' at index 0, and substring(1, 3) gives
        // 30. A designator that is absent, at index 0, or has no digit before it gives 0.
        int idx = iso.indexOf(designator);
        if (idx <= 0) return 0;
        int end = idx - 1;
        int start = end;
        while (start >= 0 && Character.isDigit(iso.charAt(start))) start--;
        // start is one before the first digit
        start++;
        if (start < idx) {
            try { return Integer.parseInt(iso.substring(start, idx)); } catch (Exception ignored) {}
        }
        return 0;
    }

    /**
     * Adds the years, then the months, then the days (weeks counted as seven days) to today's
     * local date. The result is formatted with the pattern "MMM d, yyyy" in the default locale.
     * Empty input or any error returns null, which leaves the caller's "N/A" in place.
     */
    private String computeRenewalDateFromIso(String iso) {
        if (iso == null || iso.isEmpty()) return null;
        try {
            LocalDate base = LocalDate.now();
            int years = extractInt(iso, 'Y');
            int months = extractInt(iso, 'M');
            int weeks = extractInt(iso, 'W');
            int days = extractInt(iso, 'D') + weeks * 7;

            if (years > 0) base = base.plusYears(years);
            if (months > 0) base = base.plusMonths(months);
            if (days > 0) base = base.plusDays(days);

            return base.format(java.time.format.DateTimeFormatter.ofPattern("MMM d, yyyy"));
        } catch (Throwable t) {
            return null;
        }
    }
}
