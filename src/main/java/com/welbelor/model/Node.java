/*
 * Holds one browse entry parsed from JSON. Child nodes and editions are parsed recursively through
 * JsonHelper. The entry also carries display counts and an optional style, which is compiled into
 * a CssMap on demand. name and sort_order are required; the other fields are optional, with
 * fallbacks.
 */
package com.welbelor.model;

import com.pf.bruno.R;
import com.welbelor.core.Application;
import com.welbelor.db.JsonHelper;
import com.welbelor.util.CssMap;
import com.welbelor.util.Strings;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a node in the browse tree.
 *
 */
public class Node extends Model {
	private static final long MAX_DISPLAY_COUNT = Long.MAX_VALUE;

	String name;
	Long sortOrder;
	String icon;
	/**
	 * Empty immutable lists until parse replaces them with the parsed nodes and editions.
	 */
	List<Node> nodes = Collections.<Node>emptyList();
	List<Edition> titles = Collections.<Edition>emptyList();
	Long totalCount;
	Long nodeCount;
	public String extraQuery;
	public boolean hideCounts;
	public String siteUrl;
	public boolean sitePrivate;
	public String style;
	public boolean _allNode = false; // if this System.generated node

	/**
	 * Compiled from style on the first getCssMap call that finds a style, then reused, even if a
	 * later parse changes style.
	 */
	CssMap _cssMap = null;
	
	@Override
	public void parse(JSONObject data) throws JSONException {
		super.parse(data);
		
		// getString and getLong throw when name or sort_order is missing, which ends parse after
		// the base id fields are already set.
		this.name = data.getString("name");
		this.sortOrder = data.getLong("sort_order");
		this.icon = data.optString("icon", null);
		this.nodeCount = JsonHelper.optLong(data, "node_count");
		this.totalCount = JsonHelper.optLong(data, "total_count");
		this.extraQuery = data.optString("extra_query", null);
		this.hideCounts = data.optBoolean("hide_counts", false);
		this.siteUrl = data.optString("site_url", null);
		this.sitePrivate = data.optBoolean("site_private", false);
		// Falls back to the current style, so a reparse without a style key keeps the old one.
		this.style = data.optString("style", style);
		
		this.titles = JsonHelper.optArray(data, "editions", Edition.class);
		this.nodes = JsonHelper.optArray(data, "nodes", Node.class);
	}
	
	public String toString() {
		// Appends the extra query in brackets when present, e.g. "Fiction [lang=en]"; otherwise
		// shows just the name.
		return this.name+(this.extraQuery==null?"":" ["+this.extraQuery+"]");
	}
	
	/** A node is leaf if nodeCount is non-existent, less than one, or _allNode. */
	public boolean isLeaf() {
		return this.nodeCount == null || this.nodeCount < 1L || this._allNode;
	}
	
	public boolean isAllNode() {
		return _allNode;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Long getSortOrder() {
		return sortOrder;
	}
	public void setSortOrder(Long sortOrder) {
		this.sortOrder = sortOrder;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public List<Node> getNodes() {
		return nodes;
	}
	public void setNodes(List<Node> nodes) {
		this.nodes = nodes;
	}
	public List<Edition> getTitles() {
		return titles;
	}
	public void setTitles(List<Edition> titles) {
		this.titles = titles;
	}
	public Long getTotalCount() {
		return totalCount;
	}
	
	public String getHumanizeTotalCount() {
		// Empty when counts are hidden or total_count was absent.
		return (this.hideCounts || this.totalCount == null) ? "" : (this.totalCount > MAX_DISPLAY_COUNT ? 
			Application.getContext().getString(R.string.many) : Strings.humanize(totalCount));
	}
	
	public Long getNodeCount() {
		return nodeCount;
	}

	/**
	 * Returns null while style is null and tries compiling again on each call. Once compiled, the
	 * same map is returned every time.
	 */
	public CssMap getCssMap() {
		CssMap retMap = null;
		if ( _cssMap != null ) {
			retMap = _cssMap;
		}
		else {
			if ( style != null ) {
				_cssMap = CssMap.compile(style);
			}
			retMap = _cssMap;
		}
		return retMap;
	}

	public String analyticKey() {
		return this.id + " / " + this.name;
	}
}
