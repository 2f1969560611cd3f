/*
 * Builds an in-memory catalog of groups from a JSON array and writes it to a binary stream. Only
 * parse allocates the collections, so a Catalog must come from parse before addDocument or any
 * lookup is used. Each top-level group is parsed by Group.parse2 and indexed by id together with
 * its subgroups. End-of-life groups of both levels are also kept in their own index. writeTo emits
 * a version, the language and the top-level groups, and each group writes its own subgroups.
 */
package com.obnomex.p4p.cache2;

import android.util.SparseArray;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public final class Catalog implements CacheEntry {

	private Vector<Group>			groups;
	/**
	 * Holds top-level groups and subgroups alike; a later group with a repeated id replaces the
	 * earlier entry.
	 */
	private SparseArray<Group>		groupsById;
	/**
	 * Holds top-level groups only.
	 */
	private SparseArray<Group>		allGroupsById;
	/**
	 * Filled only through addDocument, alongside documentList, which keeps every added issue in
	 * order.
	 */
	private SparseArray<Issue>		documentsById;
	private List<Issue>				documentList;
	private SparseArray<Group>		endOfLifeGroups;

	private String					language	= "de";

	public final Group findGroup(int id) {
		return groupsById.get(id);
	}

	public final Product findProduct(String productId) {
		Product p;
		// Returns the first match in top-level order; subgroups are not visited, as they share
		// their parent's product list.
		for (Group g: this.groups) {
			p = g.findProduct(productId);
			if (p != null) {
				return p;
			}
		}
		return null;
	}

	public final Vector<Group> getGroups() {
		return this.groups;
	}

	public final void addDocument(Issue issue) {
		this.documentsById.put(issue.getId(), issue);
		this.documentList.add(issue);
	}

	public final Group getEndOfLifeGroup(int id) {
		return this.endOfLifeGroups.get(id);
	}

	public final Issue getDocument(int id) {
		return this.documentsById.get(id);
	}

	public static Catalog parse(String json, String language) throws JSONException {
		Catalog catalog = new Catalog();
		JSONArray arr = new JSONArray(json);
		catalog.groups = new Vector<Group>();
		catalog.groupsById = new SparseArray<Group>();
		catalog.allGroupsById = new SparseArray<Group>();
		catalog.endOfLifeGroups = new SparseArray<Group>();
		catalog.documentsById = new SparseArray<Issue>();
		catalog.documentList = new ArrayList<Issue>();
		catalog.language = language;
		Group g;
		Vector<Group> subgroups;

		for (int i = 0; i < arr.length(); ++i) {
			g = Group.parse2(arr.getJSONObject(i), catalog);
			catalog.groups.add(g);
			catalog.groupsById.put(g.getId(), g);
			catalog.allGroupsById.put(g.getId(), g);
			if (g.isEndOfLife()) {
				catalog.endOfLifeGroups.put(g.getId(), g);
			}

			subgroups = g.getSubgroups();
			if (subgroups != null) {
				for (Group s: subgroups) {
					catalog.groupsById.put(s.getId(), s);
					if (s.isEndOfLife()) {
						catalog.endOfLifeGroups.put(s.getId(), s);
					}
				}
			}
		}

		return catalog;
	}

	@Override
	public void writeTo(DataOutput output) throws IOException {
		final int serverVersion = 1;
		output.writeInt(serverVersion);

		output.writeUTF(language);

		int count, j;

		count = this.groups.size();
		output.writeInt(count);

		for (j = 0; j < count; ++j) {
			this.groups.get(j).writeTo(output);
		}
	}
}
