/*
 * Holds one category parsed from JSON and writes it to a binary stream: id, parent id, name, a
 * list of ints and a map of localized names.
 */
package com.obnomex.p4p.cache2;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Category implements CacheEntry {
	private int id;
	private int parentId;
	private String name;
	private List<Integer> pdfPlaces=new ArrayList<>();
	private HashMap<String, String> names=new HashMap<>();

	public static Category fromJson(JSONObject jSettings) throws JSONException {
		Category rs=new Category();
		rs.id=jSettings.getInt("id");
		// A missing parentId becomes -1, which isRoot treats as top level.
		rs.parentId=jSettings.optInt("parentId",-1);
		rs.name=jSettings.getString("name");

		// Keys of "names" are copied as they are; a missing object leaves the map empty.
		JSONObject nList=jSettings.optJSONObject("names");
		if(nList!=null) {
			Iterator<String> itr=nList.keys();
			while(itr.hasNext()) {
				String k=itr.next();
				String v=nList.getString(k);
				rs.names.put(k,v);
			}

		}

		JSONArray list=jSettings.optJSONArray("pdfPlaces");
		if(list!=null) {
			for(int a=0;a<list.length();a++) {
				rs.pdfPlaces.add(list.getInt(a));
			}
		}
		return rs;
	}

	@Override
	public final void writeTo(DataOutput dataOutputStream) throws IOException {
		// Fields follow a leading int 1 in fixed order, with list and map each prefixed by its
		// size, so a reader must consume them in this order; map entries come out in HashMap
		// order.
		dataOutputStream.writeInt(1);
		dataOutputStream.writeInt(id);
		dataOutputStream.writeInt(parentId);
		dataOutputStream.writeUTF(name);

		int c=pdfPlaces.size();
		dataOutputStream.writeInt(c);
		for(int a=0;a<c;a++) {
			dataOutputStream.writeInt(pdfPlaces.get(a));
		}

		dataOutputStream.writeInt(names.size());
		for(Map.Entry<String,String> e:names.entrySet()) {
			String k=e.getKey();
			String v=e.getValue();
			dataOutputStream.writeUTF(k);
			dataOutputStream.writeUTF(v);
		}
	}

	public final boolean isRoot() {
		return parentId==-1;
	}
}
