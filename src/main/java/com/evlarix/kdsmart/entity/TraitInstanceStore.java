package com.evlarix.kdsmart.entity;

import com.evlarix.kdsmart.db.KDSmartDbUtil;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections15.Predicate;

/**
 * The trait instances of one trial, ordered by scoring sort order then trait then instance number.
 * As a Predicate it accepts the samples that are being scored: those of a known instance that, when
 * onlyUsedForScoring, is used for scoring.
 */
public class TraitInstanceStore implements Predicate<Sample> {

	private final Map<Integer, Trait> traitMap;
	private final boolean onlyUsedForScoring;
	private final Set<TraitInstance> traitInstances = new LinkedHashSet<TraitInstance>();
	private final Map<Integer, TraitInstance> traitInstanceById = new HashMap<Integer, TraitInstance>();
	private final Map<String, TraitInstance> traitInstanceByKey = new HashMap<String, TraitInstance>();
	/** Position of each instance (by KDSmartDbUtil.makeKey) in scoring order. */
	private final Map<String, Integer> rankByKey = new HashMap<String, Integer>();

	/**
	 * Instances of different traits should not share a scoring sort order; each instance that does
	 * adds (sortOrder, trait name) to warnings.
	 */
	public TraitInstanceStore(Map<Integer, Trait> traitMap, Collection<TraitInstance> instances,
			boolean onlyUsedForScoring, List<Pair<Integer, String>> warnings)
	{
		this.traitMap = traitMap;
		this.onlyUsedForScoring = onlyUsedForScoring;

		List<TraitInstance> sorted = new ArrayList<TraitInstance>(instances);
		for (TraitInstance ti : sorted) {
			if (ti.trait == null) {
				ti.trait = traitMap.get(ti.getTraitId());
			}
		}
		Collections.sort(sorted, TraitInstance.SORT_BY_SSO_THEN_TRAIT);

		Map<Integer, Integer> traitIdBySortOrder = new HashMap<Integer, Integer>();
		for (TraitInstance ti : sorted) {
			traitInstances.add(ti);
			traitInstanceById.put(ti.getTraitInstanceId(), ti);
			String key = KDSmartDbUtil.makeKey(ti);
			traitInstanceByKey.put(key, ti);
			rankByKey.put(key, rankByKey.size());

			Integer previousTraitId = traitIdBySortOrder.put(ti.getScoringSortOrder(), ti.getTraitId());
			if (previousTraitId != null && previousTraitId.intValue() != ti.getTraitId()) {
				warnings.add(new Pair<Integer, String>(ti.getScoringSortOrder(), ti.getTraitName()));
			}
		}
	}

	@Override
	public boolean evaluate(Sample sample) {
		TraitInstance ti = getTraitInstanceFromSample(sample);
		return ti != null && (! onlyUsedForScoring || ti.isUsedForScoring());
	}

	public Trait getTrait(int traitId) {
		return traitMap.get(traitId);
	}

	public TraitInstance getTraitInstance(Integer traitInstanceId) {
		return traitInstanceById.get(traitInstanceId);
	}

	public TraitInstance getTraitInstanceFromSample(Sample sample) {
		return traitInstanceByKey.get(KDSmartDbUtil.makeKey(sample));
	}

	/**
	 * All the instances, in scoring order.
	 */
	public Set<TraitInstance> getTraitInstances() {
		return Collections.unmodifiableSet(traitInstances);
	}

	/**
	 * The instances not used for scoring, in scoring order.
	 */
	public List<TraitInstance> getInactiveTraitInstances() {
		List<TraitInstance> result = new ArrayList<TraitInstance>();
		for (TraitInstance ti : traitInstances) {
			if (! ti.isUsedForScoring()) {
				result.add(ti);
			}
		}
		return result;
	}

	public Collection<Trait> getTraitsWithInactiveInstances() {
		Map<Integer, Trait> result = new LinkedHashMap<Integer, Trait>();
		for (TraitInstance ti : getInactiveTraitInstances()) {
			result.put(ti.getTraitId(), getTrait(ti.getTraitId()));
		}
		return result.values();
	}

	public boolean getHasAnyActiveTraitInstances() {
		return getInactiveTraitInstances().size() < traitInstances.size();
	}

	public boolean getHasAnyInactiveTraitInstances() {
		return ! getInactiveTraitInstances().isEmpty();
	}

	/**
	 * Orders samples by the scoring order of their trait instance, then by specimen number.
	 * Samples of an unknown instance come last.
	 */
	public Comparator<Sample> getScoringSortOrderComparator() {
		return new Comparator<Sample>() {
			@Override
			public int compare(Sample lhs, Sample rhs) {
				int diff = Integer.compare(rank(lhs), rank(rhs));
				return diff != 0 ? diff : Integer.compare(lhs.getSpecimenNumber(), rhs.getSpecimenNumber());
			}
		};
	}

	private int rank(Sample sample) {
		Integer rank = rankByKey.get(KDSmartDbUtil.makeKey(sample));
		return rank == null ? Integer.MAX_VALUE : rank.intValue();
	}
}
