/*
 * Computes the log-likelihood of the observed count table under thinned Poisson counts. Each call
 * fetches the count distribution and the mean fresh from their suppliers, then walks the counts in
 * the table. As a leaf LogScaleFactor, its value is added by a runner to the other factors' log
 * densities.
 */
package humi;

import blang.core.IntDistribution;
import blang.core.LogScaleFactor;
import blang.core.RealVar;

import java.util.function.Supplier;

import org.apache.commons.math3.util.CombinatoricsUtils;

/**
 * A Poisson number of exchangeable items with mean λ, each showing a count drawn from the
 * distribution p; items with count 0 are never seen. By Poisson thinning, the number of items
 * with count k >= 1 is Poisson(λ p(k)), independently over k.
 */
public class CensoredExchangeableCounts implements LogScaleFactor {
  
  private final CountFrequencies frequencies;
  
  private final Supplier<IntDistribution> distribution;
  
  private final Supplier<RealVar> mean;
  
  public CensoredExchangeableCounts(final CountFrequencies frequencies, final Supplier<IntDistribution> distribution, final Supplier<RealVar> mean) {
    this.frequencies = frequencies;
    this.distribution = distribution;
    this.mean = mean;
  }
  
  /**
   * Both suppliers are read at each call, so a change to their variables between calls shows.
   */
  @Override
  public double logDensity() {
    final IntDistribution p = distribution.get();
    final double lambda = mean.get().doubleValue();
    final double logLambda = Math.log(lambda);
    // The zero-count items are unseen and the frequencies of the seen counts are independent
    // Poisson(λ p(k)), so the -λ p(k) parts of all their log pmfs sum to -λ (1 - p(0)). For λ = 2
    // and p(0) = 0.3125, this gives -1.375. With an empty table, this term is the whole result.
    double result = -lambda * (1.0 - Math.exp(p.logDensity(0)));
    for (final int count : frequencies.counts()) {
      final int frequency = frequencies.frequency(count);
      // This adds the rest of the Poisson log pmf for a frequency n: n log(λ p(k)) - log n!. For λ
      // = 2 and the table {1: 2, 2: 1}, it adds 2 (log 2 + log p(1)) - log 2, then log 2 + log
      // p(2).
      result += frequency * (logLambda + p.logDensity(count)) - CombinatoricsUtils.factorialLog(frequency);
    }
    return result;
  }
}
