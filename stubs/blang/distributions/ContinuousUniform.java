// Stand-in for the blang library, which no registry reached here serves.
package blang.distributions;

import blang.core.LogScaleFactor;
import blang.core.RealVar;
import java.util.function.Supplier;

/** Uniform prior on [min, max]; the bounds are read at each call. */
public class ContinuousUniform implements LogScaleFactor {
  private final RealVar realization;
  private final Supplier<RealVar> min;
  private final Supplier<RealVar> max;

  public ContinuousUniform(final RealVar realization, final Supplier<RealVar> min, final Supplier<RealVar> max) {
    this.realization = realization;
    this.min = min;
    this.max = max;
  }

  @Override
  public double logDensity() {
    final double x = realization.doubleValue();
    final double low = min.get().doubleValue();
    final double high = max.get().doubleValue();
    return x < low || x > high ? Double.NEGATIVE_INFINITY : -Math.log(high - low);
  }
}
