package com.peldevo.dlreader;

import java.util.Comparator;

/**
 * The TextRangeComparator is used to handle all comparisons between two 
 * different objects that have a TextRange. This could be between an entry
 * in the Index array and a Bookmark.
 * 
 * @param <T> a class that contains a TextRange
 */
public class TextRangeComparator<T> implements Comparator<T> 
{
	private RMBookAdapter bookAdapter;

	/**
	 * Sets the book to perform page location comparisons.
	 * @param book The book to perform page location comparisons
	 * @throws IllegalArgumentException illegal argument
	 */
	public TextRangeComparator(RMBookAdapter book) throws IllegalArgumentException
	{
		if (book == null) 
		{
			throw new IllegalArgumentException();
		}
		
		bookAdapter = book;
	}

	/**
	 * Elements are cast to TextRange, so a list of any other type throws ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public int compare(T lhs, T rhs) throws ClassCastException 
	{
		int retVal;

		TextRange tr1 = (TextRange)lhs;
		TextRange tr2 = (TextRange)rhs;
		
		String tr1StartLocation = tr1.getStartLocation();
		String tr2StartLocation = tr2.getStartLocation();
		
		// Sorts by start location in book order, then by end location to break ties.
		retVal = this.bookAdapter.compareLocations(tr1StartLocation, tr2StartLocation);
		
		if (retVal == 0)
		{
			String tr1EndLocation = tr1.getEndLocation();
			String tr2EndLocation = tr2.getEndLocation();
			
			retVal = this.bookAdapter.compareLocations(tr1EndLocation, tr2EndLocation);
		}

		return retVal;
	}
}
