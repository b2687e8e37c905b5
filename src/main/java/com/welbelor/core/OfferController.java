/*
 * Caches live offers pushed over the socket and drives the offer panel and list badges that show
 * them. Socket events enter through onEvent and handleOfferChanged. They are parsed into an Offer
 * and merged by updateOfferCache into two shared maps, one keyed by offer id and one holding a set
 * of offers per title, with the map objects themselves used as locks. A cached offer with a
 * positive ttl gets a handler timer that later calls expireOffer, which drops it from both maps
 * and runs its expiry listeners. attachOffer binds a panel and starts a one-second countdown on
 * the viewed offer, updateViews refreshes its counters, and detachOffer releases the panel's
 * views.
 */
package com.welbelor.core;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.support.v4.util.LongSparseArray;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pf.bruno.R;
import com.welbelor.fragments.EditionDetailBase;
import com.welbelor.model.Edition;
import com.welbelor.model.Offer;
import com.welbelor.util.Theme;
import com.welbelor.util.ThemeUtils;
import com.welbelor.util.Utils;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferController implements SocketClient.EventListener {
    private static final boolean DEBUG = false;
    private static final String TAG = Application.TAG("OfferController");

    /**
     * Used with matches(), so the whole event name must be "offer:" followed by digits, e.g.
     * "offer:42".
     */
    private static final Pattern OFFER_PATTERN = Pattern.compile("offer:\\d+$");
    /**
     * Captures the offer id from names such as "offer:42:views"; onEvent copies it into the
     * payload as id.
     */
    private static final Pattern OFFER_VIEWS_PATTERN = Pattern.compile("offer:(\\d+):views$");

    /**
     * Cached offers by offer id; null until initOfferCache runs, and while it is null
     * updateOfferByOfferId returns its input uncached.
     */
    LongSparseArray<Offer> offers;
    /**
     * Sets of cached offers per title id, created together with offers; getOffer scans one set to
     * pick the cheapest active offer.
     */
    LongSparseArray<Set<Offer>> offersByTitleId;

    /**
     * Held weakly, so the controller does not keep a detached fragment reachable.
     */
    WeakReference<EditionDetailBase> currentFragment;
    /**
     * Counter views of the attached panel, filled by assignViews and cleared by detachOffer, which
     * is why each update checks them for null.
     */
    TextView remainingView;
    TextView saleView;
    TextView timeLeftView;
    TextView viewersView;
    TextView viewedView;
    /**
     * Created with the controller, so expiry timers and countdown ticks run on the Looper of the
     * thread that constructed it.
     */
    Handler handler = new Handler();
    /**
     * The offer shown in the attached panel; the countdown decrements its ttl each second, and
     * updateViews copies live counts into it.
     */
    Offer viewingOffer;
    View bottomViews;


    /**
     * Creates both maps together on the first call and does nothing afterwards; being
     * synchronized, two racing first callers cannot each create a separate pair.
     */
    public synchronized void initOfferCache() {
        if (this.offersByTitleId == null) {
            this.offersByTitleId = new LongSparseArray<Set<Offer>>();
            this.offers = new LongSparseArray<Offer>();
        }
    }

    /**
     * Gets the cheapest active offer for a title. Broadcast events update the local offer store.
     *
     * Inactive offers whose time has run out are dropped from the local store here.
     */

    public Offer getOffer(final Long titleId) {
        initOfferCache();

        // A null title id yields no offer.
        if (this.offersByTitleId == null || titleId == null) {
            return null;
        }

        Set<Offer> offersByTitle;
        synchronized (this.offersByTitleId) {
            offersByTitle = this.offersByTitleId.get(titleId);
        }
        Set<Offer> activeOffers = new HashSet<Offer>();

        if (offersByTitle != null) {
            Set<Offer> toRemove = null;

            synchronized (this.offersByTitleId) {
                // Three cases: active offers become candidates; inactive offers with ttl left and
                // either no end time or an end time not yet passed stay cached but are not
                // returned; anything else, e.g. an inactive offer with ttl 0, is collected for
                // removal.
                for (Offer offer : offersByTitle) {
                    if (offer.isActive()) {
                        activeOffers.add(offer);
                    } else if (offer.ttl > 0 && (offer.endAt == null || !(new Date().after(offer.endAt)))) {
                        continue;
                    } else {
                        if (toRemove == null) {
                            toRemove = new HashSet<Offer>();
                        }

                        toRemove.add(offer);
                    }
                }

                // Removal waits until after the loop, because removing from a HashSet while
                // iterating it throws ConcurrentModificationException.
                if (toRemove != null) {
                    for (Offer offer : toRemove) {
                        offersByTitle.remove(offer);
                        synchronized (this.offers) {
                            this.offers.delete(offer.id);
                        }
                    }
                }
            }

            try {
                Offer bestOffer = null;

                // Linear scan that keeps the lowest local selling price; the comparison is strict,
                // so on equal prices the first offer met in set order wins. Example: prices 5, 3
                // and 3 return whichever 3 came first.
                for (Offer offer : activeOffers) {
                    if (bestOffer == null || bestOffer.getLocalSellingPrice() > offer.getLocalSellingPrice()) {
                        bestOffer = offer;
                    }
                }

                return bestOffer;
            } catch (NullPointerException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * The id map is updated first so that an existing offer object is merged in place before the
     * title set is touched; both hold that cached instance, which is returned. Events may come
     * before any page has initialised the store, so it is initialised here too.
     */
    public Offer updateOfferCache(Offer offer) {
        initOfferCache();
        Offer cached = updateOfferByOfferId(offer);
        updateOfferByTitleId(cached);
        return cached;
    }

    /**
     * Offers without a title id are kept only in the id map. The set for a title is created on
     * first use, and adding the instance already present leaves it unchanged.
     */
    public void updateOfferByTitleId(final Offer offer) {
        if (offer.titleId == null || this.offersByTitleId == null) {
            return;
        }

        synchronized (this.offersByTitleId) {
            Set<Offer> offerSet = this.offersByTitleId.get(offer.titleId);

            if (offerSet == null) {
                offerSet = new HashSet<Offer>();
                this.offersByTitleId.put(offer.titleId, offerSet);
            }

            offerSet.add(offer);
        }
    }

    /**
     * A known id is merged into the existing instance through update, so anything holding that
     * instance sees the new values; the first sighting of an id stores the incoming object itself.
     */
    public Offer updateOfferByOfferId(final Offer offer) {
        if (this.offers != null) {
            synchronized (this.offers) {
                Offer localOffer = this.offers.get(offer.id);

                if (localOffer == null) {
                    localOffer = offer;
                    this.offers.put(offer.id, offer);
                } else {
                    localOffer.update(offer);
                }

                if (localOffer != null && localOffer.ttl != null && localOffer.ttl > 0) {
                    // One expiry timer is scheduled per stored offer; a later update with a new
                    // ttl moves it to the new end. Example: ttl 90 posts the callback 90000 ms
                    // later.
                    if (localOffer.expiredCallback != null && offer.ttl != null) {
                        this.handler.removeCallbacks(localOffer.expiredCallback);
                        localOffer.expiredCallback = null;
                    }
                    if (localOffer.expiredCallback == null) {
                        final Offer cached = localOffer;
                        localOffer.expiredCallback = new Runnable() {

                            @Override
                            public void run() {
                                onOfferExpired(cached);
                            }

                        };

                        this.handler.postDelayed(localOffer.expiredCallback, localOffer.ttl * 1000L);
                    }
                }
                return localOffer;
            }
        }
        // Before initOfferCache has run, the input comes back unchanged and no expiry timer is
        // scheduled.
        return offer;
    }

    void onOfferExpired(final Offer offer) {
        expireOffer(offer);
    }

    /**
     * Subscribes to the offers:changed list; SocketClient calls this on every connect, so the
     * subscription is renewed after each reconnection.
     */
    public void watchOffersChanged() {
        JSONObject event = new JSONObject();

        try {
            event.put("list", "offers:changed");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }

        Application.socketEvent("watch", event);
    }

    @Override
    public void onEvent(String event, JSONObject data) {
        try {
            // For "offer:42:views" the id 42 is taken from the name and added to the payload;
            // "offer:42" payloads already carry their fields; "offers:changed" wraps the offer as
            // a JSON string under "offer". Other events are ignored.
            Matcher matcher = OFFER_VIEWS_PATTERN.matcher(event);

            if (matcher.matches()) {
                data.put("id", Long.parseLong(matcher.group(1)));
                handleOfferChanged(data);
            } else if (OFFER_PATTERN.matcher(event).matches()) {
                handleOfferChanged(data);
            } else if ("offers:changed".equals(event)) {
                handleOfferChanged(new JSONObject(data.getString("offer")));
            }
        } catch (JSONException e) {
            // Malformed payloads are reported and dropped.
            Utils.sendAndLog("invalid offer data: " + data, e);
        }
    }

    /**
     * Every handled event shape ends here; a parse error drops the event before the cache is
     * touched.
     */
    void handleOfferChanged(JSONObject jsonObject) {
        try {
            Offer offer = new Offer();

            offer.parse(jsonObject);

            // The cached instance, not the parsed copy, is checked below, so merged counts from
            // earlier events count too.
            final Offer cached = updateOfferCache(offer);

            // Zero or fewer pins remaining expires the offer right after caching it; events arrive
            // off the main thread, so its expiry callbacks are run on the handler.
            if (cached.pins != null && cached.pins <= 0L) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        expireOffer(cached);
                    }
                });
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Each call replaces the viewed offer and fragment reference, so the counters and countdown
     * follow the most recently attached panel.
     */
    public View attachOffer(EditionDetailBase fragment, Edition edition, Offer offer, LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.offer_panel, container, false);

        this.currentFragment = new WeakReference<EditionDetailBase>(fragment);
        this.viewingOffer = offer;

        TextView sale = (TextView) view.findViewById(R.id.offer_sale);

        ThemeUtils.setBackgroundSafe(sale, Theme.getInstance().getBigOfferBadge());
        // Each label's size is scaled by a factor read from a string resource; see scaleText.
        scaleText(sale, R.string.offer_badge_scale);

        String badgeText = edition.getOfferBadgeText();

        if (badgeText != null) {
            sale.setText(badgeText);
        }

        View remaining = view.findViewById(R.id.offer_remaining);

        scaleText(remaining.findViewById(R.id.counter_value), R.string.offer_remaining_font_scale);
        scaleText(remaining.findViewById(R.id.counter_label), R.string.offer_font_scale).setText(R.string.remaining);

        View viewing = view.findViewById(R.id.offer_viewers);

        scaleText(viewing.findViewById(R.id.counter_label), R.string.offer_font_scale).setText(R.string.viewing_now);

        View timeLeft = view.findViewById(R.id.offer_time_left);

        scaleText(timeLeft.findViewById(R.id.counter_value), R.string.offer_time_font_scale);
        scaleText(timeLeft.findViewById(R.id.counter_label), R.string.offer_font_scale).setText(R.string.time_left);

        View viewed = view.findViewById(R.id.offer_viewed);

        scaleText(viewed.findViewById(R.id.counter_label), R.string.offer_font_scale).setText(R.string.viewed);
        // assignViews must run before updateViews and the time text below, which write through the
        // cached counter fields.
        assignViews(view);
        updateViews(offer);

        this.timeLeftView.setText(formatTTLToTime(offer.ttl));
        // Removing any pending tick before posting keeps a single countdown chain even if an
        // earlier panel's countdown is still scheduled.
        this.handler.removeCallbacks(this.countDownRunnable);
        this.handler.post(this.countDownRunnable);

        return view;
    }

    public void assignViews(View offerView) {
        this.saleView = ((TextView) offerView.findViewById(R.id.offer_sale));
        this.remainingView = ((TextView) offerView.findViewById(R.id.offer_remaining).findViewById(R.id.counter_value));
        this.viewersView = ((TextView) offerView.findViewById(R.id.offer_viewers).findViewById(R.id.counter_value));
        this.timeLeftView = ((TextView) offerView.findViewById(R.id.offer_time_left).findViewById(R.id.counter_value));
        this.viewedView = ((TextView) offerView.findViewById(R.id.offer_viewed).findViewById(R.id.counter_value));
        this.bottomViews = offerView.findViewById(R.id.offer_bottom_parts);
    }

    /**
     * With timeLeftView cleared, the next countdown tick neither writes nor reschedules, so the
     * running countdown stops on its own.
     */
    public void detachOffer() {
        this.saleView = null;
        this.remainingView = null;
        this.viewersView = null;
        this.timeLeftView = null;
        this.viewedView = null;
        this.viewingOffer = null;
        this.currentFragment = null;
    }

    /**
     * The panel changes only while an offer is viewed; the given offer's counts are copied into
     * viewingOffer, which may be a different object.
     */
    public void updateViews(final Offer offer) {
        if (this.viewingOffer == null) {
            return;
        }

        // No-limit offers hide the whole bottom counter row.
        if (offer.isNoLimit()) {
            if (this.bottomViews != null) {
                this.bottomViews.setVisibility(View.GONE);
            }
        } else {
            if (this.remainingView != null) {
                this.viewingOffer.pins = offer.pins;

                // More than 999 pins shows the no-limit text instead of a number: 1500 shows that
                // text, while 12 is shown as "12".
                if (offer.pins != null && offer.pins > 999L) {
                    this.remainingView.setText(R.string.no_limit);
                    Utils.pulseView(this.remainingView);
                } else {
                    setValueIfNeeded(this.remainingView, offer.pins);
                }
            }

            if (this.viewersView != null) {
                if (offer.viewers != null) {
                    this.viewingOffer.viewers = offer.viewers;
                    setValueIfNeeded(this.viewersView, offer.viewers);
                } else {
                    // A missing viewer count shows an ellipsis until a value arrives.
                    this.viewersView.setText(R.string.ellipsis);
                }
            }

            if (this.viewedView != null) {
                if (offer.viewed != null) {
                    this.viewingOffer.viewed = offer.viewed;
                    setValueIfNeeded(this.viewedView, offer.viewed);
                } else {
                    this.viewedView.setText(R.string.ellipsis);
                }
            }
        }
    }

    /**
     * ttl is zeroed before the expiry listeners run, and the listeners are dropped right after, so
     * a later expiry of the same instance does not run them again.
     */
    private void expireOffer(final Offer offer) {
        offer.ttl = 0L;
        offer.onExpired();
        offer.removeAllOnExpired();
        offer.expiredCallback = null;

        // Removes the cached instance from both maps, so the next getOffer for its title no longer
        // sees it.
        if (this.offers != null && offer.id != null) {
            synchronized (this.offers) {
                this.offers.remove(offer.id);
            }
        }

        if (this.offersByTitleId != null) {
            Set<Offer> offerSet = this.offersByTitleId.get(offer.titleId);

            // A missing title set means there is nothing to remove.
            if (offerSet != null) {
                synchronized (this.offersByTitleId) {
                    offerSet.remove(offer);
                }
            }
        }
    }

    /**
     * Formats with the default locale's number grouping, e.g. 1234 becomes "1,234" in an English
     * locale, and only sets and pulses the view when the text changes, so repeated equal updates
     * do not pulse. A null value shows an ellipsis.
     */
    private void setValueIfNeeded(TextView view, Number value) {
        try {
            if (value != null) {
                NumberFormat format = NumberFormat.getNumberInstance();
                String formattedNumber = format.format(value);

                if (!view.getText().equals(formattedNumber)) {
                    view.setText(formattedNumber);
                    Utils.pulseView(view);
                }
            } else {
                view.setText(R.string.ellipsis);
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * getTextSize returns pixels while setTextSize(float) takes scaled pixels, so the size is
     * first divided by density. Example: 28 px at density 2 gives 14, and a scale of 1.5 sets 21;
     * a scale of exactly 1 leaves the view untouched.
     */
    private TextView scaleText(final View textView, final int stringResId) {
        TextView view = (TextView) textView;
        float scale = Float.parseFloat(Application.getContext().getString(stringResId));

        if (scale != 1.0f) {
            DisplayMetrics metrics = Application.getContext().getResources().getDisplayMetrics();
            float textSize = view.getTextSize() / metrics.density;

            view.setTextSize(textSize * scale);
            view.requestLayout();
        }

        return view;
    }

    /**
     * Each tick removes one second from the viewed offer's ttl, clamped at zero: 1 becomes 0 and 0
     * stays 0.
     */
    private void updateCountDown() {
        if (this.viewingOffer != null) {
            Long ttl = this.viewingOffer.ttl;
            this.viewingOffer.ttl -= 1L;

            if (this.viewingOffer.ttl < 0L) {
                this.viewingOffer.ttl = 0L;
            }
        }

        if (this.timeLeftView != null) {
            try {
                final String time = formatTTLToTime(this.viewingOffer.ttl);

                // For no-limit offers the time is written into remainingView instead of
                // timeLeftView.
                if (this.viewingOffer.isNoLimit()) {
                    this.remainingView.setText(time);
                } else {
                    this.timeLeftView.setText(time);
                }

                // Reschedules one second ahead while time remains; at zero the chain stops until
                // attachOffer starts a new one.
                if (this.viewingOffer.ttl > 0) {
                    this.handler.removeCallbacks(this.countDownRunnable);
                    this.handler.postDelayed(this.countDownRunnable, 1000L);
                }
            } catch (Exception e) {
            }
        }
    }

    Runnable countDownRunnable = new Runnable() {
        @Override
        public void run() {
            updateCountDown();
        }
    };

    /**
     * Seconds per day, hour and minute, used by formatTTLToTime.
     */
    private static interface DateTimeConstants {
        public static final int DAY = 86400;
        public static final int HOUR = 3600;
        public static final int MINUTE = 60;
    }

    /**
     * Binds one badge view to one offer by registering as the offer's expiry listener and as the
     * view's tag, so expiry animates the badge away and toggleOfferView can find and release the
     * helper when the view is reused.
     */
    class PulseAwayOffer implements Runnable {
        Offer offer;
        View offerView;

        public PulseAwayOffer(Offer offer, View offerView) {
            this.offer = offer;
            this.offerView = offerView;

            this.offer.addOnExpired(this);
            this.offerView.setTag(this);
        }

        @Override
        public void run() {
            // After animating, it unregisters from the offer and drops both references, so the
            // helper no longer holds the view or the offer.
            Utils.pulseAwayView(this.offerView);

            if (this.offer != null) {
                this.offer.removeOnExpired(this);
            }

            clear();
        }

        public void clear() {
            this.offerView.setTag(null);
            this.offer = null;
            this.offerView = null;
        }
    }

    @SuppressLint("DefaultLocale")
    private String formatTTLToTime(final long ttl) {
        String time;
        final long days = ttl / DateTimeConstants.DAY;

        if (days >= 2L) {
            time = String.format("%2d days", days);
        } else {
            final long secs = ttl % DateTimeConstants.MINUTE;
            final long mins = ttl / DateTimeConstants.MINUTE % DateTimeConstants.MINUTE;
            final long hours = ttl / DateTimeConstants.HOUR;

            time = String.format("%02d:%02d:%02d", hours, mins, secs);
        }

        return time;
    }

    /**
     * A reused badge view may still carry a helper for an earlier offer; releasing it first stops
     * that offer's expiry from hiding this view.
     */
    public Offer toggleOfferView(final TextView offerView, final Long titleId) {
        Object offerObj = offerView.getTag();

        if (offerObj != null && offerObj instanceof PulseAwayOffer) {
            PulseAwayOffer offer = (PulseAwayOffer) offerObj;

            if (offer.offer != null) {
                offer.offer.removeOnExpired(offer);
            }

            offer.clear();
        }

        Offer offer = getOffer(titleId);

        if (offer != null) {
            // Free offers get the free label; all others get the special label.
            if (offer.isFree()) {
                offerView.setText(R.string.free_offer);
            } else {
                offerView.setText(R.string.special);
            }

            offerView.setVisibility(View.VISIBLE);
            Utils.pulseView(offerView);
            // The constructor registers the helper with both the offer and the view, so no local
            // reference is needed.
            new PulseAwayOffer(offer, offerView);
        } else {
            offerView.setVisibility(View.GONE);
        }

        return offer;
    }
}
