package com.peldevo.dlreader;

import android.graphics.Color;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import com.peldevo.dlreader.jni.RMBook;
import com.peldevo.dlreader.jni.RMLocation;
import com.peldevo.dlreader.jni.RMLog;
import com.peldevo.dlreader.jni.RMRangeInfo;

import java.util.ArrayList;

/**
 * Represents a text range between two {@link RMLocation}s, to be used for highlighting, selection, or
 * search results
 */
public class TextRange
{

	/**
	 * The possible enumerations of set comparisons between a pair of TextRanges
	 */
	public static enum SetComparison {
		/**
		 * The TextRanges are completely disjoint with no overlap
		 */
		Disjoint,
		/**
		 * The TextRanges are identical
		 */
		Equivalent,
		/**
		 * The input TextRange is a superset of the compare TextRange
		 */
		Superset,
		/**
		 * The input TextRange is a subset of the compare TextRange
		 */
		Subset,
		/**
		 * There is a limited overlap between the TextRanges
		 */
		Intersection,
		/**
		 * The TextRanges are directly adjacent to each other
		 */
		Adjoined
	}

	/**
	 * Bookmark strings from the book; the setters reject null or empty, so both are set for the
	 * life of the object.
	 */
	private String startLocation;
	private String endLocation;
	private Color color;

	/**
	 * Gap allowed between boxes before they are still merged; at 0 they must touch or overlap,
	 * e.g. a box ending at y=20 joins one starting at y=20 but not one starting at y=21.
	 */
	private static final int TEXT_BOX_CLUMPING_MARGIN = 0;

	private static final String TAG = "DL Reader [TextRange] ";

	/**
	 * Constructor for a text range in the {@link RMBook}, with a highlight, selection, or search result color
	 * @param newStartLocation the starting point of the text range
	 * @param newEndLocation the ending point of the text range
	 * @param newColor the color to draw to the canvas (can be null for no color)
	 * @throws IllegalArgumentException indicates some combination of illegal arguments
	 */
	public TextRange(String newStartLocation, String newEndLocation, Color newColor) throws IllegalArgumentException
	{
		setStartLocation(newStartLocation);
		setEndLocation(newEndLocation);
		setColor(newColor);
	}

	/**
	 * Constructor for a text range in the {@link RMBook}
	 * @param newStartLocation the starting point of the text range
	 * @param newEndLocation the ending point of the text range
	 * @throws IllegalArgumentException indicates some combination of illegal arguments
	 */
	public TextRange(String newStartLocation, String newEndLocation) throws IllegalArgumentException
	{
		this(newStartLocation, newEndLocation, null);
	}

	@Override
	/**
	 * Performs a state comparison of two TextRanges using the startLocation and endLocation attributes
	 * @param input the object to compare this to
	 * @return true if objects are equivalent, false otherwise
	 */
	public boolean equals(Object input)
	{
		// Single exit: each branch sets retVal, and the identity case keeps the initial true.
		boolean retVal = true;

		if (input == this)
		{
			// Do nothing because retVal is already true
		}
		else if (input == null || input.getClass() != getClass())
		{
			retVal = false;
		}
		else if (getStartLocation() == null || getEndLocation() == null)
		{
			retVal = false;
		}
		else
		{
			TextRange comparedTextRange = (TextRange) input;

			// Compares bookmark strings as plain text, not by book order, so equality means both
			// strings match exactly.
			int startLocationComparison = getStartLocation().compareTo(comparedTextRange.getStartLocation());
			int endLocationComparison = getEndLocation().compareTo(comparedTextRange.getEndLocation());

			if (startLocationComparison == 0 && endLocationComparison == 0)
			{
				RMLog.d(TAG, "text ranges equal");
				retVal = true;
			}
			else
			{
				RMLog.d(TAG, "text ranges not equal");
				retVal = false;
			}
		}

		return retVal;
	}

	@Override
	/**
	 * Generates a hashable value so there's a relationship between this hashCode and {@link TextRange#equals}
	 */
	public int hashCode()
	{
		int prime = 31;
		int result = 1;

		RMLog.d(TAG, "HashCode");

		// Hashes the same two fields equals compares, so equal ranges get equal hash codes; color
		// is left out of both.
		result = prime * result + ((getStartLocation() == null) ? 0 : getStartLocation().hashCode());

		result = prime * result + ((getEndLocation() == null) ? 0 : getEndLocation().hashCode());

		return result;
	}

	/**
	 * Getter for the TextRange start location
	 * @return bookmark representation of the start of this TextRange
	 */
	public String getStartLocation()
	{
		return startLocation;
	}

	/**
	 * Setter for the TextRange start location
	 * @param value start location of the TextRange
	 * @throws IllegalArgumentException indicates some combination of illegal arguments
	 */
	private void setStartLocation(String value) throws IllegalArgumentException
	{
		if (TextUtils.isEmpty(value))
		{
			throw new IllegalArgumentException("startLocation was null or empty");
		}

		startLocation = value;
	}

	/**
	 * Getter for the TextRange end location
	 * @return bookmark representation of the end of this TextRange
	 */
	public String getEndLocation()
	{
		return endLocation;
	}

	/**
	 * Setter for the TextRange end location
	 * @param value end location of the TextRange
	 * @throws IllegalArgumentException indicates some combination of illegal arguments
	 */
	private void setEndLocation(String value) throws IllegalArgumentException
	{
		if (TextUtils.isEmpty(value))
		{
			throw new IllegalArgumentException("endLocation was null or empty");
		}

		endLocation = value;
	}

	/**
	 * Getter for the color of this TextRange
	 * @return desired draw color of the TextRange
	 */
	public Color getColor()
	{
		return color;
	}

	/**
	 * Setter for the color of this TextRange
	 * @param value new color to draw TextRange
	 */
	public void setColor(Color value)
	{
		color = value;
	}

	/**
	 * Generate an ArrayList of the text boxes in the RangeInfo for a specified book
	 * with all text boxes that are directly adjacent combined into a single, larger text box
	 * @param book the book UIManager is currently operating on
	 * @param returnViewCoordinates true if transformed to screen coordinates, false if returned in page coordinates
	 * @return ArrayList of text boxes in RectF format
	 * @throws IllegalArgumentException indicates some combination of illegal arguments
	 */
	public ArrayList<RectF> getTextBoxes(RMBook book, boolean returnViewCoordinates) throws IllegalArgumentException 
	{
		RMLocation startLocation = null;
		RMLocation endLocation = null;
		RMRangeInfo rangeInfo = null;
		
		// Merged boxes in the order the range info returns them; each new box is only tested
		// against the last entry.
		ArrayList<RectF> clumpedBoxes = new ArrayList<RectF>();

		try 
		{
			// These native locations and the range info must be released; the finally block does
			// that even when a step fails.
			startLocation = book.getLocationFromBookmark(this.startLocation);
			endLocation = book.getLocationFromBookmark(this.endLocation);

			rangeInfo = book.getRangeInfo(startLocation, endLocation);

			for (int currentBoxIndex = 0; currentBoxIndex < rangeInfo.getBoxCount(); currentBoxIndex++)
			{
				RectF currentBox = rangeInfo.getBox(currentBoxIndex, returnViewCoordinates);

				boolean currentBoxHandled = false;

				if (!clumpedBoxes.isEmpty())
				{
					RectF lastClumpedBox = clumpedBoxes.get(clumpedBoxes.size() - 1);

					// Union of the current and last merged box; it is kept only if the two are
					// found adjacent.
					RectF combinedBox = new RectF(currentBox);

					combinedBox.union(lastClumpedBox);

					boolean currentBoxAdjoinsLastClumpedBox = false;

					// Equal widths after the union mean both boxes share the same horizontal span,
					// so only a vertical gap can keep them apart.
					if (combinedBox.width() == currentBox.width())
					{
						if (lastClumpedBox.top < currentBox.top)
						{
							// Last box is above: the gap is current top minus last bottom, e.g. 20
							// - 20 = 0, which is within the margin.
							if (currentBox.top - lastClumpedBox.bottom <= TEXT_BOX_CLUMPING_MARGIN)
							{
								currentBoxAdjoinsLastClumpedBox = true;
							}
						}
						else if (currentBox.top < lastClumpedBox.top)
						{
							if (lastClumpedBox.top - currentBox.bottom <= TEXT_BOX_CLUMPING_MARGIN)
							{
								currentBoxAdjoinsLastClumpedBox = true;
							}
						}
						else // currentBox.top == lastClumpedBox.top
						{
							// Same top and same horizontal span means the boxes overlap, so they
							// always merge.
							currentBoxAdjoinsLastClumpedBox = true;
						}
					}
					else if (combinedBox.height() == currentBox.height())
					{
						if (lastClumpedBox.left < currentBox.left)
						{
							if (currentBox.left - lastClumpedBox.right <= TEXT_BOX_CLUMPING_MARGIN)
							{
								currentBoxAdjoinsLastClumpedBox = true;
							}
						}
						else if (currentBox.left < lastClumpedBox.left)
						{
							if (lastClumpedBox.left - currentBox.right <= TEXT_BOX_CLUMPING_MARGIN)
							{
								currentBoxAdjoinsLastClumpedBox = true;
							}
						}
						else // currentBox.left == lastClumpedBox.left
						{
							currentBoxAdjoinsLastClumpedBox = true;
						}
					}

					if (currentBoxAdjoinsLastClumpedBox == true)
					{
						// Grows the stored box in place, so later boxes compare against the merged
						// extent.
						lastClumpedBox.set(combinedBox);

						currentBoxHandled = true;
					}
				}

				if (currentBoxHandled == false)
				{
					clumpedBoxes.add(currentBox);
				}
			}
		}
		catch (Exception ex) 
		{
			Log.e(TAG, "Exception thrown constructing RMLocation!", ex);
			// Any failure, including a null from the book, is reported as this exception; the
			// original cause goes only to the log.
			throw new IllegalArgumentException("Error getting text boxes for specified RMBook");
		}
		finally
		{
			if (endLocation != null)
			{
				endLocation.release();
			}

			if (startLocation != null)
			{
				startLocation.release();
			}

			if (rangeInfo != null)
			{
				rangeInfo.release();
			}
		}

		return clumpedBoxes;
	}

	/**
	 * Determines set comparison between two TextRanges with TextRange start and end bounds
	 * @param book the book UIManager is operating on
	 * @param textRange1 the first TextRange to compare
	 * @param textRange2 the second TextRange to compare
	 * @return enumeration of what the comparison reveals, Disjoint by default
	 */
	public static SetComparison compareSets(RMBook book, TextRange textRange1, TextRange textRange2)
	{
		SetComparison retVal = SetComparison.Disjoint;

		final String textRange1Start = textRange1.getStartLocation();
		final String textRange2Start = textRange2.getStartLocation();
		final String textRange1End = textRange1.getEndLocation();
		final String textRange2End = textRange2.getEndLocation();

		// Order comes from the book, not from string order; negative means the first location
		// comes earlier.
		int startLocationComparison = book.compareLocations(textRange1Start, textRange2Start);
		int endLocationComparison = book.compareLocations(textRange1End, textRange2End);

		if (startLocationComparison == 0)
		{
			if (endLocationComparison == 0)
			{
				retVal = SetComparison.Equivalent;
			}
			else if (endLocationComparison < 0)
			{
				// Same start and range 1 ends earlier, so range 1 lies inside range 2.
				retVal = SetComparison.Subset;
			}
			else if (endLocationComparison > 0)
			{
				retVal = SetComparison.Superset;
			}
		}
		else if (startLocationComparison < 0)
		{
			// textRange1Start comes before textRange2Start
			if (endLocationComparison >= 0)
			{
				// Range 1 starts earlier and ends at or after range 2, so it covers range 2.
				retVal = SetComparison.Superset;
			}
			else if (endLocationComparison < 0)
			{
				// textRange1End comes before textRange2End
				int doEndAndStartIntersect = book.compareLocations(textRange1End, textRange2Start);
				if (doEndAndStartIntersect > 0)
				{
					retVal = SetComparison.Intersection;
				}
				else if (doEndAndStartIntersect < 0)
				{
					retVal = SetComparison.Disjoint;
				}
				else if (doEndAndStartIntersect == 0)
				{
					// Range 1 ends exactly where range 2 starts: the ranges touch but share no
					// text.
					retVal = SetComparison.Adjoined;
				}
			}
		}
		else if (startLocationComparison > 0)
		{
			// textRange2Start comes before textRange1Start
			if (endLocationComparison <= 0)
			{
				// Range 1 starts later and ends no later, so it lies inside range 2.
				retVal = SetComparison.Subset;
			}
			else if (endLocationComparison > 0)
			{
				// textRange2End comes before textRange1End
				int doStartAndEndIntersect = book.compareLocations(textRange1Start, textRange2End);
				if (doStartAndEndIntersect < 0)
				{
					retVal = SetComparison.Intersection;
				}
				else if (doStartAndEndIntersect == 0)
				{
					retVal = SetComparison.Adjoined;
				}
				else if (doStartAndEndIntersect > 0)
				{
					retVal = SetComparison.Disjoint;
				}
			}
		}

		return retVal;
	}

	/**
	 * Determines if two TextRanges in the same book have any points of intersection
	 * @param book the book UIManager is operating on
	 * @param textRange1 the first TextRange to compare
	 * @param textRange2 the second TextRange to compare
	 * @return true if the TextRanges intersect, false otherwise
	 */
	public static boolean intersects(RMBook book, TextRange textRange1, TextRange textRange2) 
	{
		boolean retVal = false;

		// Any shared text counts; adjoined ranges only touch, so they do not intersect.
		SetComparison setComparison = TextRange.compareSets(book, textRange1, textRange2);
		switch (setComparison)
		{
		case Equivalent:
			retVal = true;
			break;

		case Superset:
			retVal = true;
			break;

		case Subset:
			retVal = true;
			break;

		case Intersection:
			retVal = true;
			break;

		case Disjoint:
			retVal = false;
			break;

		case Adjoined:
			retVal = false;
			break;

		default:
			Log.w(TAG, "Unexpected value of TextRange.SetComparison: " + setComparison);
			assert(false);
		}

		return retVal;
	}

	/**
	 * Generates a TextRange that is the sum of two overlapping TextRanges in the same book
	 * @param book the book UIManager is operating on
	 * @param textRange1 the first TextRange to compare
	 * @param textRange2 the second TextRange to compare
	 * @return the combined TextRange of the overlapping TextRanges with no respect to text color
	 */
	public static TextRange union(RMBook book, TextRange textRange1, TextRange textRange2)
	{
		String unionStartLocation;
		String value1StartLocation = textRange1.getStartLocation();
		String value2StartLocation = textRange2.getStartLocation();

		// On a tie, the start of range 2 is used; the value is the same location either way.
		if (book.compareLocations(value1StartLocation, value2StartLocation) < 0)
		{
			unionStartLocation = value1StartLocation;
		}
		else
		{
			unionStartLocation = value2StartLocation;
		}

		String unionEndLocation;

		String value1EndLocation = textRange1.getEndLocation();
		String value2EndLocation = textRange2.getEndLocation();

		// Picks the later end; both inputs are assumed to overlap, otherwise the gap between them
		// is included in the result.
		if (book.compareLocations(value1EndLocation, value2EndLocation) > 0)
		{
			unionEndLocation = value1EndLocation;
		}
		else
		{
			unionEndLocation = value2EndLocation;
		}

		// The result has no color, whatever the inputs had.
		TextRange retVal = new TextRange(unionStartLocation, unionEndLocation);

		return retVal;
	}
}
