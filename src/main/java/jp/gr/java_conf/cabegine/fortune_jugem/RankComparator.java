/*
 * Sorts Horoscope objects by ascending rank, so rank 1 comes first.
 */
package jp.gr.java_conf.cabegine.fortune_jugem;

import java.util.Comparator;

public class RankComparator implements Comparator<Horoscope> {

	@Override
	public int compare(Horoscope lhs, Horoscope rhs) {
		return lhs.rank - rhs.rank;
	}

}
