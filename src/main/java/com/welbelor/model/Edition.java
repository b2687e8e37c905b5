/*
 * Parses one catalog edition from JSON into public fields, nested lists (contributors, excerpts,
 * reviews, author bios, subjects), prices and paged related titles, then offers display helpers
 * over them. parse must run before any helper. The getJoin* and getSpannedName helpers compute
 * their text on first call and cache it in package fields. parse never clears those caches, so a
 * later update keeps text computed earlier. Price, free and pre-release checks come from
 * PricedModel.
 */
package com.welbelor.model;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.pf.bruno.R;
import com.welbelor.core.Application;
import com.welbelor.db.JsonArrayReceiver;
import com.welbelor.db.JsonHelper;
import com.welbelor.util.Strings;
import com.welbelor.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Edition extends PricedModel {
	public static final boolean DEBUG = false;
	
	public Long titleId;

	public String name;
	public String publisher;
	public List<String> isbns;
	public String format;
	public String territory;
	public String thumbnailUrl;
	public String edition_uuid;
	public String firstChapter;
	public String sample;
	public String synopsis;
	public String sellerStatement;
	public String series;
	public String subtitle;
	public List<Contributor> contributors;
	public List<Bio> authorBios;
	// Array of [role code, role name, last_first name]

	public List<String> awards;
	public List<Review> reviews;
	public List<Excerpt> excerpts;
	public List<Subject> subjects;
	
	public JSONObject extents;
	public String languages;
	public String lexiles;
	public PagedTitle moreInSeries;
	public PagedTitle moreByContributors;
	
	public List<TerrPrice> prices;
	
	/**
	 * Lazy caches filled by the matching getters. Each stays null while its getter has nothing to
	 * join, so that getter tries again on every call.
	 */
	String joinISBN;
	Spanned joinContributors;
	String joinSubjects;
	String joinedLanguages;
	Spanned _spannedName;
	
	/**
	 * Filled only as a side effect of getJoinedLanguages, with de-duplicated display names rather
	 * than raw codes; null until that getter runs.
	 */
	public List<String> languageCodes;
	
	/**
	 * Starts as the shared immutable empty map. parse replaces it with a new HashMap only when it
	 * sees a non-empty annotations object.
	 */
	public Map<String, String> annotations = Collections.emptyMap();
	
	@Override
	public void parse(JSONObject json) throws JSONException {
		super.parse(json);
		
		name = JsonHelper.optString(json, "name");
		edition_uuid = JsonHelper.optString(json, "edition_uuid");
		
		// Rebuilt on every parse. Each inner array needs string entries at indexes 0 to 2. A short
		// entry makes getString throw, the catch swallows it, and only that contributor is
		// dropped; the other lists below behave the same way.
		contributors = new ArrayList<>();
		JsonHelper.eachArray(json, "contributors", new JsonArrayReceiver() {
			@Override
			public void onJSONArray(JSONArray array) {
				try {
					Contributor contributor = new Contributor();
					contributor.roleCode = array.getString(0);
					contributor.roleName = array.getString(1);
					contributor.lastFirstName = array.getString(2);
					contributors.add(contributor);
				} catch (JSONException e) {
					// pass
				}
			}
		});
		
		// Unlike the optional fields, a missing format throws here. parse then stops with the base
		// fields, name, uuid and contributors already replaced.
		format = json.getString("format");
		territory = JsonHelper.optString(json, "territory");
		thumbnailUrl = JsonHelper.optString(json, "thumbnail_url");
		titleId = JsonHelper.optLong(json, "meta_title_id");
		publisher = JsonHelper.optString(json, "publisher");
		series = JsonHelper.optString(json, "series");
		subtitle = JsonHelper.optString(json, "subtitle");
		synopsis = JsonHelper.optString(json, "synopsis");
		
		
		excerpts = new ArrayList<>();
		JsonHelper.eachArray(json, "excerpts", new JsonArrayReceiver() {
			@Override
			public void onJSONArray(JSONArray array) {
				try {
					Excerpt excerpt = new Excerpt();
					excerpt.source = array.getString(0);
					excerpt.text = array.getString(1);
					excerpts.add(excerpt);
				} catch (JSONException e) {
					// pass
				}
			}
		});
		
		awards = JsonHelper.optStringArray(json, "awards");
		
		reviews = new ArrayList<>();
		JsonHelper.eachArray(json, "reviews", new JsonArrayReceiver() {
			@Override
			public void onJSONArray(JSONArray array) {
				try {
					Review review = new Review();
					review.source = array.getString(0);
					review.review = array.getString(1);
					reviews.add(review);
				} catch (JSONException e) {
					// pass
				}
			}
		});
		
		isbns = JsonHelper.optStringArray(json, "isbns");
		firstChapter = JsonHelper.optString(json, "first_chapter");
		sample = JsonHelper.optString(json, "sample");
		
		authorBios = new ArrayList<>();
		JsonHelper.eachArray(json, "author_bio", new JsonArrayReceiver() {
			@Override
			public void onJSONArray(JSONArray array) {
				try {
					Bio bio = new Bio();
					bio.roleCode = array.getString(0);
					bio.roleName = array.getString(1);
					bio.bio = array.getString(2);
					authorBios.add(bio);
				} catch (JSONException e) {
					// pass;
				}
			}
		});
		
		subjects = new ArrayList<>();
		JsonHelper.eachArray(json, "subjects", new JsonArrayReceiver() {
			@Override
			public void onJSONArray(JSONArray array) {
				try {
					Subject subject = new Subject();
					subject.bisacCode = array.getString(0);
					subject.name = array.getString(1);
					subjects.add(subject);
				} catch (JSONException e) {
					// pass;
				}
			}
		});
		
		prices = JsonHelper.optArray(json, "prices", TerrPrice.class);
		
		sellerStatement = JsonHelper.optString(json, "seller_statement");
		extents = json.optJSONObject("extents");
		// org.json optString yields "" rather than null for a missing key, so languages and
		// lexiles are never null after parse. An absent languages value gives getJoinedLanguages a
		// single empty code and an empty result.
		languages = json.optString("languages");
		lexiles = json.optString("lexiles");
		
		moreInSeries = JsonHelper.optPaged(json, "more_in_series", PagedTitle.class);
		moreByContributors = JsonHelper.optPaged(json, "more_by_contributors", PagedTitle.class);
		
		// When annotations is missing or empty, the previous map is left in place, so an update
		// without annotations keeps the old ones.
		JSONObject annotations = json.optJSONObject("annotations");
		if(annotations != null && annotations.length() > 0) {
			this.annotations = new HashMap<String, String>();
			for(Iterator<?> i = annotations.keys(); i.hasNext(); ) {
				String key = (String)i.next();
				this.annotations.put(key, annotations.getString(key)); 
			}
		}
	}
	
	/**
	 * Turns each "Last, First" name into "First Last" by splitting on commas, reversing the parts
	 * and joining them with spaces. For example, "Smith, John" becomes " John Smith", which trims
	 * to "John Smith". Names are comma-joined and passed through Html.fromHtml, so entities in
	 * them render. With no contributors it returns null.
	 */
	public Spanned getJoinContributors() {
		if(joinContributors == null) {
			List<String> names = new ArrayList<String>();
			if(contributors != null) {
				for(Contributor contributor : contributors) {
					// rotate lastFirstName
					String[] splits = contributor.lastFirstName.split(",");
					ArrayUtils.reverse(splits);
					String firstLast = StringUtils.join(splits, " ").trim();
					names.add(firstLast);
				}
			}
			
			if(!names.isEmpty()) {
				joinContributors = Html.fromHtml(StringUtils.join(names, ", "));
			}
		}
		return joinContributors;
	}
	
	/**
	 * Returns null while name is null; otherwise returns the HTML-decoded name, cached after the
	 * first call.
	 */
	public Spanned getSpannedName() {
		if(_spannedName == null && name != null) {
			_spannedName = Html.fromHtml(name); 
		}
		return _spannedName;
	}
	
	/**
	 * Commons-lang join returns null for a null isbns list, so the cache then stays empty. For
	 * example, ["123","456"] gives "123, 456".
	 */
	public String getJoinISBN() {
		if(joinISBN == null) {
			joinISBN = StringUtils.join(isbns, ", ");
		}
		return joinISBN;
	}
	
	/**
	 * Title-cases each subject name with Strings.titleize and comma-joins the results; returns
	 * null when there are no subjects.
	 */
	public String getJoinSubjects() {
		if(joinSubjects == null) {
			List<String> names = new ArrayList<String>();
			if(subjects != null) {
				for(Subject contributor : subjects) {
					names.add(Strings.titleize(contributor.name));
				}
			}
			
			if(!names.isEmpty()) {
				joinSubjects = StringUtils.join(names, ", ");
			}
		}
		
		return joinSubjects;
	}
	
	/**
	 * A null URL, or one containing the book_cover_missing marker, counts as no thumbnail.
	 */
	public boolean hasThumbnail() {
		return thumbnailUrl != null && !thumbnailUrl.contains("book_cover_missing");
	}
	
	/**
	 * Does nothing without a titleId or when the offer controller has no active offer for it.
	 * Otherwise the inherited adjustWithOffer applies the offer.
	 */
	public void adjustCurrentOffer() {
		if(titleId != null) {
			Offer offer = Application.getOfferController().getOffer(titleId);
			if(offer != null && offer.isActive()) {
				adjustWithOffer(offer);
			}
		}
	}
	
	/**
	 * Each comma-separated code becomes its language name written in that language, so "en,fr"
	 * gives "English, français". A name that repeats is kept once. This runs once per instance,
	 * and only when languages is non-null.
	 */
	public String getJoinedLanguages() {
		if(languages != null && joinedLanguages == null) {
			String[] splits = languages.split(",");
			languageCodes = new ArrayList<String>(splits.length);
			
			for(String languageCode : splits) {
				Locale l = new Locale(languageCode);
				
				String human = l.getDisplayLanguage(l);
				if(!languageCodes.contains(human)) {
					languageCodes.add(human);
				}
			}
			joinedLanguages = TextUtils.join(", ", languageCodes);
		}
		return joinedLanguages;
	}
	
	/**
	 * Maps the code through MediaFormat's long names, e.g. "eepub" to "Adobe DRM ePub"; unknown
	 * codes come back unchanged.
	 */
	public String getHumanFormat() {
		return MediaFormat.formatToLong(format);
	}
	
	public String analyticKey() {
		return this.id + " / " + this.name;
	}
	
	/**
	 * These are non-static inner classes, so each instance holds a reference to its Edition. parse
	 * creates one per JSON entry.
	 */
	public class Contributor {
		public String roleCode;
		public String roleName;
		public String lastFirstName;
	}
	
	public class Bio {
		public String roleCode;
		public String roleName;
		public String bio;
	}
	
	public class Subject {
		
		public String bisacCode;
		
		public String name;
	}
	
	public class Excerpt {
		public String source;
		public String text;
	}
	
	public class Review {
		public String review;
		public String source;
	}
	
	
	/**
	 * The checks run in order: pre-release beats free, free beats the media-rewards buy label, and
	 * only the remaining case shows the formatted price.
	 */
	public String getBuyLabel() {
		String buyLabel;
		if(isPreRelease()) {
			buyLabel = Application.getContext().getString(R.string.pre_release);
		}
		else if(isFree()) {
			buyLabel = Application.getContext().getString(R.string.free);
		}
		else if(Utils.isMediaRewards()) {
			buyLabel = Application.getContext().getString(R.string.book_detail_buy);
		}
		else {
			buyLabel = getDisplayPrice();
		}
		return buyLabel;
	}

	// Builds reviews into HTML string
   public String getReviewHtml() {
      // Each review becomes a blockquote with its source in a cite div, text inserted as-is. The
      // style block is prepended only when at least one review exists, so an empty list returns
      // null.
      String str = null;
      StringBuilder sb = new StringBuilder();
      for(Review review : reviews) {
         sb.append("<blockquote>").append(review.review).append(
            "<div class='cite'>- ").append(review.source).append("</div></blockquote>");
      }
      if ( sb.length() > 0 ) {
         sb.insert(0, "<style>blockquote{font-size: 0.935em; margin: 0 0 1.5em;} .cite{font-size: 0.8em; text-align: right}</style>");
         str = sb.toString();
      }
      return str;
   }
}
