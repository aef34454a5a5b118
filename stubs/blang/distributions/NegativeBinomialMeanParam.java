// Stand-in for the blang library, which no registry reached here serves.
package blang.distributions;

import blang.core.IntDistribution;
import blang.core.RealVar;
import blang.types.StaticUtils;
import org.apache.commons.math3.special.Gamma;

public class NegativeBinomialMeanParam {
  /** Mean mu and variance mu + overdispersion * mu^2. */
  public static IntDistribution distribution(final RealVar mean, final RealVar overdispersion) {
    final double mu = mean.doubleValue();
    final double phi = overdispersion.doubleValue();
    if (mu <= 0.0 || phi <= 0.0) {
      StaticUtils.invalidParameter();
    }
    final double r = 1.0 / phi;
    return k -> Gamma.logGamma(k + r) - Gamma.logGamma(r) - Gamma.logGamma(k + 1.0) + r * Math.log(r / (r + mu)) + k * Math.log(mu / (r + mu));
  }
}
