package net.privozo.scorer;

/**
 * This class implements a method to compute the Jaro distance metric between 
 * two {@link String Strings}, and optionally has the ability to compute a 
 * Jaro-Winkler score, which increases the score of strings sharing a common 
 * prefix.
 * */
public class Jaro implements StringScorer {

    /** Maximum length of common prefix to consider. */
	private static final int MAX_PREFIX_LENGTH = 4;

	/**
	 * Calculate the length of common prefix of two strings.
	 * @param maxLength - maximum length of a common prefix to return.
	 * @param s1 - first string.
	 * @param s2 - second string.
	 * @return length of common prefix.
	 */
	private static int commonPrefixLength( int maxLength, String s1, String s2 ) {
    	// Capped by both the shorter string and maxLength.
    	int prefLength = ( s1.length() < s2.length() ? s1.length() : s2.length() );
	    if ( maxLength < prefLength ) {
            prefLength = maxLength;
        }
	    for ( int x = 0; x < prefLength; x++ ) {
	    	if ( s1.charAt(x) != s2.charAt(x) ) {
	    		prefLength = x;
	    		break;
	    	}
	    }
	    return prefLength;
    }

	/**
	 * Calculate the number of transpositions between the specified strings.
	 * @param common1 - first string.
	 * @param common2 - second string.
	 * @return number of transpositions.
	 */
	private static int countTranspositions( String common1, String common2 ) {
        int count = 0;
        int len1 = common1.length();
        int len2 = common2.length();
        int trans = 0;
        // Common chars are compared position by position; each out-of-order pair makes two
        // mismatches, hence the halving. For "MARTHA" and "MARHTA" 2 mismatches give 1.
        for ( int x1 = 0, x2 = 0; x1 < len1 && x2 < len2; x1 += 1, x2 += 1 ) {
        	if( common1.charAt(x1) != common2.charAt(x2) ) {
                count += 1;
            }
        }
        trans = count / 2;
        return trans;
    }
    
	/**
	 * When greater than zero, this score is returned if either string is a 
	 * single character and there are common characters.
	 */
	private double initialsModeScore = 0.0;

	/**
	 * If Jaro-Winkler mode is set, we increase the score of strings that have a 
	 * matching prefix (similar to the initial characters of each string).
	 */
	private boolean winklerMode;

	/**
	 * Create a new instance of the class using the Jaro-Winkler method for scoring.
	 */
	public Jaro() {
    	// Defaults to Jaro-Winkler.
    	this( true );
	}

	/**
	 * Create a new instance of the class, optionally using the Jaro-Winkler method.
	 * @param winkler - whether Jaro-Winkler or just Jaro distance calculation is being used.
	 */
	public Jaro( boolean winkler ) {
		this.winklerMode = winkler;
    }

	/**
	 * Compute the Jaro (or Jaro-Winkler) similarity of two strings.
	 * @param a - the first string.
	 * @param b - the second string.
	 * @return score between 0.0 and 1.0.
	 */
	@Override
	public double score( String a, String b ) {
		int A_len = a.length();
		int B_len = b.length();
		// Match window around each position; two 6-char strings give 4.
		int search_range = (A_len < B_len ? A_len : B_len) / 2 + 1;

		//Get the common characters in both directions:
		String left_common_chars = commonChars(a, b, search_range);
		// Both directions, since each consumes chars of the other string; the transposition count
		// needs both sequences in their own order.
		String right_common_chars = commonChars(b, a, search_range);

		int A_com_len = left_common_chars.length();
		int B_com_len = right_common_chars.length();
		
		//Baseline is score 0
		double jaro_dist = 0.0;

		// Unequal common counts score 0.
		if ( A_com_len != B_com_len ) {
			jaro_dist = 0.0;
		} else if ( A_com_len == 0 || B_com_len == 0 ) {
			//There was no overlap: return 0 before dividing by 0
			jaro_dist = 0.0;
		} else if ( initialsModeScore > 0.0 && (A_len == 1 || B_len == 1) &&
		     A_com_len > 0
		) {
			jaro_dist = initialsModeScore;
		} else {
			// E.g. "MARTHA" vs "MARHTA": 6 common chars, 1 transposition, (1 + 1 + 5/6) / 3 =
			// 0.944.
			jaro_dist = ( ( 1.0 * A_com_len / A_len ) + ( 1.0 * B_com_len / B_len ) + ( 1.0 * ( A_com_len - countTranspositions( left_common_chars, right_common_chars ) ) / A_com_len ) ) / 3.0;
			if ( winklerMode ) {
				double pref_len = commonPrefixLength(MAX_PREFIX_LENGTH, a, b );
				// The prefix "MAR" of 3 adds 0.3 × 0.056, giving 0.961; with the cap of 4 the
				// boost covers at most 0.4 of the remaining gap, so the score stays at most 1.
				jaro_dist += pref_len * 0.1 * (1.0 - jaro_dist);
			}
		}
		return jaro_dist;
	}

	/**
	 * Returns the characters of a that are also found in b within the 
	 * specified limit; each matched char of b is used only once.
	 * @param a - the String that we're comparing.
	 * @param b - the String that we're comparing against.
	 * @param limit - limit of for the comparison window: we scan this many chars in each direction.
	 * @return String containing common characters between the two strs.
	 */
	private String commonChars(String a, String b, int limit) {
		int left_len = a.length();
		int right_len = b.length();
		char[] right_chr_ary = b.toCharArray();

        // Each match consumes a distinct char of b, so the count never exceeds the shorter length.
        char[] commonChars = new char[( left_len < right_len ? left_len : right_len )];
		int common_chars_idx = 0;

        //Start with each char in the left-hand-side string (represented by the ...[left_chr...] prefix):
		for ( int left_chr_idx = 0; left_chr_idx < left_len; left_chr_idx++ ) {
            char left_chr_val = a.charAt( left_chr_idx );
            // The window is [i - limit, i + limit), clipped to b.
            int right_chr_idx_end = left_chr_idx + limit < right_len ? ( left_chr_idx + limit ) : right_len;
            int right_chr_idx = left_chr_idx - limit >= 0 ? (left_chr_idx - limit) : 0;

			boolean rt_chr_found = false;
			for ( ; !rt_chr_found  && ( right_chr_idx < right_chr_idx_end ); right_chr_idx++ ) {
				//...and are tested against each char in the right-hand-size string (represented by the ...[right_chr...] prefix)
				if ( right_chr_ary[right_chr_idx] == left_chr_val ) {
					//Pick up the char off the left-hand side, and mark the same char on the right-hand side as used
					rt_chr_found = true;
					commonChars[common_chars_idx++] = left_chr_val;
					// Marks the copied char of b so it cannot match twice; b itself is untouched.
					right_chr_ary[right_chr_idx] = '*';
				}
            }
		}
		return new String(commonChars,0,common_chars_idx);
	}
}
