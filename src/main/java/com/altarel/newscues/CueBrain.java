/*
 * Trains a naive Bayes counter from every saved BayesStory and picks the likelier of two classes
 * for a list of features. train folds each story into four shared counts (stories per class,
 * feature hits per class, feature occurrences per class, and the vocabulary), and classify reads
 * only those counts, so train must run before classify returns anything but null.
 */
package com.altarel.newscues;

import com.altarel.newscues.db.BayesStory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Naive Bayes over the stories the reader read or swiped (BAYES_CAT_YES) and skipped (BAYES_CAT_NO), with a
 * story's tags and context as its features.
 */
public class CueBrain {

    protected Map<String, Integer> storyCounts = new HashMap<String, Integer>();
    protected Map<String, Map<String, Integer>> featureCounts = new HashMap<String, Map<String, Integer>>();
    protected Map<String, Integer> featureTotals = new HashMap<String, Integer>();
    protected Set<String> vocabulary = new HashSet<String>();
    protected int storyTotal = 0;

    public void train() {
        for (BayesStory story : BayesStory.findAll()) {
            // Only skipped stories count as no; read, swiped or any other value counts as yes.
            String category = story.getCategory().equals(Constants.BAYES_SKIPPED) ? Constants.BAYES_CAT_NO : Constants.BAYES_CAT_YES;
            List<String> features = new ArrayList<String>();
            if (story.getCues() != null && !story.getCues().isEmpty()) {
                // Cues are one comma-joined string, e.g. "ai,robots" gives two features; the
                // context is always added last, so a story with no cues still has one feature.
                features.addAll(Arrays.asList(story.getCues().split(",")));
            }
            features.add(story.getContext());
            if (!featureCounts.containsKey(category)) {
                featureCounts.put(category, new HashMap<String, Integer>());
            }
            Map<String, Integer> counts = featureCounts.get(category);
            for (String feature : features) {
                counts.put(feature, count(counts, feature) + 1);
                vocabulary.add(feature);
            }
            // Totals count occurrences rather than distinct features, matching the denominator
            // used in classify.
            featureTotals.put(category, count(featureTotals, category) + features.size());
            storyCounts.put(category, count(storyCounts, category) + 1);
            storyTotal++;
        }
    }

    /**
     * The more probable category for these features, or null while nothing is trained.
     */
    public String classify(List<String> features) {
        String best = null;
        double bestScore = 0;
        for (String category : storyCounts.keySet()) {
            Map<String, Integer> counts = featureCounts.get(category);
            // Scores are summed log-probabilities, e.g. 3 yes stories out of 4 start the yes score
            // at log 0.75.
            double score = Math.log((double) storyCounts.get(category) / storyTotal);
            for (String feature : features) {
                // add-one smoothing, so an unseen feature does not rule a category out
                score += Math.log((count(counts, feature) + 1.0) / (featureTotals.get(category) + vocabulary.size()));
            }
            // The first category is taken outright because every term is a log of at most 1, so a
            // score can never beat the starting 0; on a tie the earlier key in HashMap order wins.
            if (best == null || score > bestScore) {
                best = category;
                bestScore = score;
            }
        }
        return best;
    }

    protected static int count(Map<String, Integer> counts, String key) {
        Integer count = counts.get(key);
        return count == null ? 0 : count;
    }
}
