/*
 * Lets a cursor-backed list be reordered and trimmed without touching the cursor. positions maps
 * display positions to cursor rows, and removedPositions hides rows from the count. Each adapter
 * lookup translates the display position first. drop and remove rewrite the map, compactMapping
 * drops identity entries, and any cursor change clears both structures.
 */
package com.evveria.myfamily.dslv;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class DragSortCursorAdapter extends CursorAdapter
		implements DragSortListView.DropListener {

	/**
	 * Key is display position, value is cursor row; a missing key means the row at that same
	 * position.
	 */
	private SparseIntArray positions = new SparseIntArray();

	/**
	 * Cursor rows hidden by remove, with no duplicates; its size is subtracted in getCount.
	 */
	private ArrayList<Integer> removedPositions = new ArrayList<>();

	public DragSortCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}

	public DragSortCursorAdapter(Context context, Cursor c) {
		super(context, c);
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		// Row positions from the old cursor mean nothing for the new one, so the mappings are
		// cleared.
		Cursor oldCursor = super.swapCursor(newCursor);
		clearMappings();
		return oldCursor;
	}

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		clearMappings();
	}

	private void clearMappings() {
		positions.clear();
		removedPositions.clear();
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(positions.get(position, position));
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(positions.get(position, position));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return super.getDropDownView(positions.get(position, position), convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(positions.get(position, position), convertView, parent);
	}

	@Override
	public void drag(int from, int to) {

	}

	@Override
	public void drop(int from, int to) {
		if (from == to) {
			return;
		}
		// For example, with no mapping, drop(1,3) sets 1→2, 2→3 and 3→1, showing rows 0,2,3,1; a
		// following drop(3,1) maps everything back to itself, and compactMapping empties the map.
		int val = positions.get(from, from);
		if (from > to) {
			for (; from > to; --from) {
				positions.put(from, positions.get(from - 1, from - 1));
			}
		} else if (from < to) {
			for (; from < to; ++from) {
				positions.put(from, positions.get(from + 1, from + 1));
			}
		}
		positions.put(to, val);

		compactMapping();

		notifyDataSetChanged();
	}

	@Override
	public void remove(int which) {
		// For example, with five rows and no mapping, remove(1) hides row 1, and getCount then
		// gives 4. lastValue is read after the add, so the loop maps 1→2, 2→3 and 3→4, showing
		// rows 0,2,3,4.
		int deleteVal = positions.get(which, which);
		if(!removedPositions.contains(deleteVal)) {
			removedPositions.add(deleteVal);
		}
		int lastValue = getCount();
		for (; which < lastValue; ++which) {
			positions.put(which, positions.get(which + 1, which + 1));
		}

		positions.delete(lastValue);

		compactMapping();

		notifyDataSetChanged();
	}

	private void compactMapping() {
		// Keys are collected first because deleting during the keyAt and valueAt loop would shift
		// the indices being read.
		ArrayList<Integer> removeElements = new ArrayList<>();
		int size = positions.size();
		for (int i = 0; i < size; ++i) {
			if (positions.keyAt(i) == positions.valueAt(i)) {
				removeElements.add(positions.keyAt(i));
			}
		}
		for (Integer i : removeElements) {
			positions.delete(i);
		}
	}

	@Override
	public int getCount() {
		return super.getCount() - removedPositions.size();
	}
}
