/*
 * Defines a probabilistic model for observed count frequencies: a two-component negative binomial
 * mixture, with weight pi on the first component, serves as the count distribution inside a
 * CensoredExchangeableCounts likelihood that also takes nUMIMean. The Builder resolves each
 * variable in declaration order, and any that was not supplied becomes a fresh latent real, or for
 * frequencies a new SimpleCountFrequencies. components() then lists exponential priors (rate 0.1
 * on both means and both overdispersions, rate 1 on nUMIMean), a uniform prior on pi over [0, 1],
 * and the likelihood. Supplier classes hold the variables so each distribution is built from their
 * current values when get() is called.
 */
package humi;

import blang.core.DeboxedName;
import blang.core.IntDistribution;
import blang.core.Model;
import blang.core.ModelBuilder;
import blang.core.ModelComponent;
import blang.core.RealConstant;
import blang.core.RealVar;
import blang.distributions.ContinuousUniform;
import blang.distributions.Exponential;
import blang.distributions.NegativeBinomialMeanParam;
import blang.inits.Arg;
import blang.inits.DesignatedConstructor;
import blang.types.DenseSimplex;
import blang.types.StaticUtils;

import ca.ubc.stat.blang.StaticJavaUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.function.Supplier;

import org.eclipse.xtext.xbase.lib.CollectionLiterals;

/**
 * Model whose seven variables are fixed references after construction; inference acts on the
 * values inside the RealVar objects, not on these fields.
 */
public class SingleGuide implements Model {
  
  /**
   * Observed data; it is passed only to the CensoredExchangeableCounts component.
   */
  private final CountFrequencies frequencies;
  private final RealVar mean1;
  private final RealVar overdispersion1;
  private final RealVar mean2;
  private final RealVar overdispersion2;
  private final RealVar nUMIMean;
  /**
   * Mixture weight of the first negative binomial component; the second component gets 1 - pi.
   */
  private final RealVar pi;
  
  public static class Builder implements ModelBuilder {
    /**
     * Set to true only by builderFromCommandLine.
     */
    private boolean fromCommandLine = false;
    @Arg
    public Optional<CountFrequencies> frequencies;
    @Arg
    public Optional<RealVar> mean1;
    @Arg
    public Optional<RealVar> overdispersion1;
    @Arg
    public Optional<RealVar> mean2;
    @Arg
    public Optional<RealVar> overdispersion2;
    @Arg
    public Optional<RealVar> nUMIMean;
    @Arg
    public Optional<RealVar> pi;
    
    /**
     * Optional.of throws NullPointerException on a null argument, so a setter cannot be used to
     * clear a value back to the default.
     */
    public Builder setFrequencies(final CountFrequencies frequencies) {
      this.frequencies = Optional.of(frequencies);
      return this;
    }
    
    public Builder setMean1(final RealVar mean1) {
      this.mean1 = Optional.of(mean1);
      return this;
    }
    
    public Builder setOverdispersion1(final RealVar overdispersion1) {
      this.overdispersion1 = Optional.of(overdispersion1);
      return this;
    }
    
    public Builder setMean2(final RealVar mean2) {
      this.mean2 = Optional.of(mean2);
      return this;
    }
    
    public Builder setOverdispersion2(final RealVar overdispersion2) {
      this.overdispersion2 = Optional.of(overdispersion2);
      return this;
    }
    
    public Builder setNUMIMean(final RealVar nUMIMean) {
      this.nUMIMean = Optional.of(nUMIMean);
      return this;
    }
    
    public Builder setPi(final RealVar pi) {
      this.pi = Optional.of(pi);
      return this;
    }
    
    @Override
    public SingleGuide build() {
      CountFrequencies _frequencies;
      if (frequencies != null&&frequencies.isPresent()) {
        _frequencies = this.frequencies.get();
      }
      else {
        // No frequencies supplied, so a new SimpleCountFrequencies is used.
        _frequencies = SingleGuide.defaultFrequencies();
      }
      RealVar _mean1;
      if (mean1 != null&&mean1.isPresent()) {
        _mean1 = this.mean1.get();
      }
      else {
        // An unset mean1 becomes a new latent real that the priors in components() then govern.
        _mean1 = SingleGuide.latentMean1(_frequencies);
      }
      RealVar _overdispersion1;
      if (overdispersion1 != null&&overdispersion1.isPresent()) {
        _overdispersion1 = this.overdispersion1.get();
      }
      else {
        _overdispersion1 = SingleGuide.latentOverdispersion1(_frequencies, _mean1);
      }
      RealVar _mean2;
      if (mean2 != null&&mean2.isPresent()) {
        _mean2 = this.mean2.get();
      }
      else {
        _mean2 = SingleGuide.latentMean2(_frequencies, _mean1, _overdispersion1);
      }
      RealVar _overdispersion2;
      if (overdispersion2 != null&&overdispersion2.isPresent()) {
        _overdispersion2 = this.overdispersion2.get();
      }
      else {
        _overdispersion2 = SingleGuide.latentOverdispersion2(_frequencies, _mean1, _overdispersion1, _mean2);
      }
      RealVar _nUMIMean;
      if (nUMIMean != null&&nUMIMean.isPresent()) {
        _nUMIMean = this.nUMIMean.get();
      }
      else {
        _nUMIMean = SingleGuide.latentNUMIMean(_frequencies, _mean1, _overdispersion1, _mean2, _overdispersion2);
      }
      RealVar _pi;
      if (pi != null&&pi.isPresent()) {
        _pi = this.pi.get();
      }
      else {
        _pi = SingleGuide.latentPi(_frequencies, _mean1, _overdispersion1, _mean2, _overdispersion2, _nUMIMean);
      }
      // Passes the resolved values positionally; the order must match the constructor's parameter
      // list.
      return new SingleGuide(_frequencies, _mean1, _overdispersion1, _mean2, _overdispersion2, _nUMIMean, _pi);
    }
  }
  
  @DesignatedConstructor
  public static SingleGuide.Builder builderFromCommandLine() {
    final SingleGuide.Builder result = new SingleGuide.Builder();
    result.fromCommandLine = true;
    return result;
  }
  
  public CountFrequencies getFrequencies() {
    return frequencies;
  }
  
  public RealVar getMean1() {
    return mean1;
  }
  
  public RealVar getOverdispersion1() {
    return overdispersion1;
  }
  
  public RealVar getMean2() {
    return mean2;
  }
  
  public RealVar getOverdispersion2() {
    return overdispersion2;
  }
  
  public RealVar getNUMIMean() {
    return nUMIMean;
  }
  
  public RealVar getPi() {
    return pi;
  }
  
  public static void main(final String[] arguments) {
    // Hands the Builder class to the runner, which builds the model from the arguments.
    StaticJavaUtils.callRunner(SingleGuide.Builder.class, arguments);
  }
  
  /**
   * Each *Argument helper takes every model variable and returns one of them, so components() can
   * call them all with the same argument list; this one returns mean1.
   */
  private static RealVar mean1Argument(final CountFrequencies frequencies, final RealVar mean1, final RealVar overdispersion1, final RealVar mean2, final RealVar overdispersion2, final RealVar nUMIMean, final RealVar pi) {
    return mean1;
  }
  
  /**
   * A rate of 0.1 gives the exponential prior a mean of 1 / 0.1 = 10, so means around 10 carry
   * little penalty.
   */
  private static RealVar mean1RateValue() {
    return new RealConstant(0.1);
  }
  
  /**
   * Supplies the rate for the mean1 prior; toString returns the source text "0.1" for display
   * rather than the value object.
   */
  public static class Mean1RateValueSupplier implements Supplier<RealVar> {
    @Override
    public RealVar get() {
      return SingleGuide.mean1RateValue();
    }
    
    @Override
    public String toString() {
      return "0.1";
    }
  }
  
  private static RealVar overdispersion1Argument(final CountFrequencies frequencies, final RealVar mean1, final RealVar overdispersion1, final RealVar mean2, final RealVar overdispersion2, final RealVar nUMIMean, final RealVar pi) {
    return overdispersion1;
  }
  
  /**
   * Same rate as the mean priors, giving overdispersion1 a prior mean of 10.
   */
  private static RealVar overdispersion1RateValue() {
    return new RealConstant(0.1);
  }
  
  public static class Overdispersion1RateValueSupplier implements Supplier<RealVar> {
    @Override
    public RealVar get() {
      return SingleGuide.overdispersion1RateValue();
    }
    
    @Override
    public String toString() {
      return "0.1";
    }
  }
  
  private static RealVar mean2Argument(final CountFrequencies frequencies, final RealVar mean1, final RealVar overdispersion1, final RealVar mean2, final RealVar overdispersion2, final RealVar nUMIMean, final RealVar pi) {
    return mean2;
  }
  
  /**
   * Prior rate for mean2, matching mean1, so neither component is favoured by its prior.
   */
  private static RealVar mean2RateValue() {
    return new RealConstant(0.1);
  }
  
  public static class Mean2RateValueSupplier implements Supplier<RealVar> {
    @Override
    public RealVar get() {
      return SingleGuide.mean2RateValue();
    }
    
    @Override
    public String toString() {
      return "0.1";
    }
  }
  
  private static RealVar overdispersion2Argument(final CountFrequencies frequencies, final RealVar mean1, final RealVar overdispersion1, final RealVar mean2, final RealVar overdispersion2, final RealVar nUMIMean, final RealVar pi) {
    return overdispersion2;
  }
  
  /**
   * Prior rate for overdispersion2, again 0.1.
   */
  private static RealVar overdispersion2RateValue() {
    return new RealConstant(0.1);
  }
  
  public static class Overdispersion2RateValueSupplier implements Supplier<RealVar> {
    @Override
    public RealVar get() {
      return SingleGuide.overdispersion2RateValue();
    }
    
    @Override
    public String toString() {
      return "0.1";
    }
  }
  
  private static RealVar nUMIMeanArgument(final CountFrequencies frequencies, final RealVar mean1, final RealVar overdispersion1, final RealVar mean2, final RealVar overdispersion2, final RealVar nUMIMean, final RealVar pi) {
    return nUMIMean;
  }
  
  /**
   * Rate 1.0 gives nUMIMean a prior mean of 1, tighter than the other exponential priors.
   */
  private static RealVar nUMIMeanRateValue() {
    return new RealConstant(1.0);
  }
  
  public static class NUMIMeanRateValueSupplier implements Supplier<RealVar> {
    @Override
    public RealVar get() {
      return SingleGuide.nUMIMeanRateValue();
    }
    
    @Override
    public String toString() {
      return "1";
    }
  }
  
  private static RealVar piArgument(final CountFrequencies frequencies, final RealVar mean1, final RealVar overdispersion1, final RealVar mean2, final RealVar overdispersion2, final RealVar nUMIMean, final RealVar pi) {
    return pi;
  }
  
  /**
   * Lower end of the uniform prior on pi.
   */
  private static RealVar piLowerBound() {
    return new RealConstant(0.0);
  }
  
  public static class PiLowerBoundSupplier implements Supplier<RealVar> {
    @Override
    public RealVar get() {
      return SingleGuide.piLowerBound();
    }
    
    @Override
    public String toString() {
      return "0";
    }
  }
  
  /**
   * Upper end of the uniform prior on pi; together with 0.0 this matches the range checked in
   * censoredCountsDistribution.
   */
  private static RealVar piUpperBound() {
    return new RealConstant(1.0);
  }
  
  public static class PiUpperBoundSupplier implements Supplier<RealVar> {
    @Override
    public RealVar get() {
      return SingleGuide.piUpperBound();
    }
    
    @Override
    public String toString() {
      return "1.0";
    }
  }
  
  /**
   * Returns the observed frequencies unchanged as the data for the likelihood.
   */
  private static CountFrequencies censoredCountsFrequencies(final CountFrequencies frequencies, final RealVar mean1, final RealVar overdispersion1, final RealVar mean2, final RealVar overdispersion2, final RealVar nUMIMean, final RealVar pi) {
    return frequencies;
  }
  
  /**
   * Builds the count distribution from the current variable values; nUMIMean is accepted so every
   * supplier shares one argument list, but this method does not read it.
   */
  private static IntDistribution censoredCountsDistribution(final RealVar nUMIMean, final RealVar pi, final RealVar mean1, final RealVar overdispersion1, final RealVar mean2, final RealVar overdispersion2) {
    // Catches an out-of-range weight before it reaches the simplex; StaticUtils.invalidParameter
    // is called when pi is below 0 or above 1.
    if (pi.doubleValue() < 0.0||pi.doubleValue() > 1.0) {
      StaticUtils.invalidParameter();
    }
    // mixture weights: pi for the first component, 1 - pi for the second
    final DenseSimplex simplex = StaticUtils.fixedSimplex(new double[] {pi.doubleValue(), 1.0 - pi.doubleValue()});
    // Each component is a negative binomial given by its mean and an overdispersion value.
    final IntDistribution componentDistribution1 = NegativeBinomialMeanParam.distribution(mean1, overdispersion1);
    final IntDistribution componentDistribution2 = NegativeBinomialMeanParam.distribution(mean2, overdispersion2);
    // List order must match the simplex: the weight pi pairs with the first component and 1 - pi
    // with the second; swapping either one alone would swap the components' roles.
    return IntMixture.distribution(simplex, Collections.<IntDistribution>unmodifiableList(CollectionLiterals.<IntDistribution>newArrayList(componentDistribution1, componentDistribution2)));
  }
  
  /**
   * Stores the six variables at construction so each get() call rebuilds the mixture from whatever
   * values they hold at that moment.
   */
  public static class CensoredCountsDistributionSupplier implements Supplier<IntDistribution> {
    private final RealVar nUMIMean;
    
    private final RealVar pi;
    
    private final RealVar mean1;
    
    private final RealVar overdispersion1;
    
    private final RealVar mean2;
    
    private final RealVar overdispersion2;
    
    @Override
    public IntDistribution get() {
      // The argument order here must match censoredCountsDistribution's parameters, which start
      // with nUMIMean and pi.
      return SingleGuide.censoredCountsDistribution(nUMIMean, pi, mean1, overdispersion1, mean2, overdispersion2);
    }
    
    @Override
    public String toString() {
      // Returns the model source text for this distribution, used for display only.
      return "IntMixture::distribution({ if (pi < 0.0 || pi > 1.0) invalidParameter fixedSimplex(#[pi, 1.0 - pi]) }, #[ NegativeBinomialMeanParam::distribution(mean1, overdispersion1), NegativeBinomialMeanParam::distribution(mean2, overdispersion2) ] )";
    }
    
    public CensoredCountsDistributionSupplier(final RealVar nUMIMean, final RealVar pi, final RealVar mean1, final RealVar overdispersion1, final RealVar mean2, final RealVar overdispersion2) {
      this.nUMIMean = nUMIMean;
      
      this.pi = pi;
      
      this.mean1 = mean1;
      
      this.overdispersion1 = overdispersion1;
      
      this.mean2 = mean2;
      
      this.overdispersion2 = overdispersion2;
    }
  }
  
  /**
   * Returns nUMIMean, the third argument CensoredExchangeableCounts receives alongside the mixture
   * distribution.
   */
  private static RealVar censoredCountsMean(final RealVar nUMIMean, final RealVar pi, final RealVar mean1, final RealVar overdispersion1, final RealVar mean2, final RealVar overdispersion2) {
    return nUMIMean;
  }
  
  /**
   * Supplies nUMIMean lazily; it stores all six variables to keep one constructor shape with
   * CensoredCountsDistributionSupplier.
   */
  public static class CensoredCountsMeanSupplier implements Supplier<RealVar> {
    private final RealVar nUMIMean;
    
    private final RealVar pi;
    
    private final RealVar mean1;
    
    private final RealVar overdispersion1;
    
    private final RealVar mean2;
    
    private final RealVar overdispersion2;
    
    @Override
    public RealVar get() {
      return SingleGuide.censoredCountsMean(nUMIMean, pi, mean1, overdispersion1, mean2, overdispersion2);
    }
    
    @Override
    public String toString() {
      return "nUMIMean";
    }
    
    public CensoredCountsMeanSupplier(final RealVar nUMIMean, final RealVar pi, final RealVar mean1, final RealVar overdispersion1, final RealVar mean2, final RealVar overdispersion2) {
      this.nUMIMean = nUMIMean;
      
      this.pi = pi;
      
      this.mean1 = mean1;
      
      this.overdispersion1 = overdispersion1;
      
      this.mean2 = mean2;
      
      this.overdispersion2 = overdispersion2;
    }
  }
  
  /**
   * Default data used when the builder has no frequencies.
   */
  private static CountFrequencies defaultFrequencies() {
    return new SimpleCountFrequencies();
  }
  
  /**
   * Each latent* factory ignores its arguments and returns a new latent real; the arguments follow
   * the build order so a default could depend on earlier variables.
   */
  private static RealVar latentMean1(final CountFrequencies frequencies) {
    return StaticUtils.latentReal();
  }
  
  private static RealVar latentOverdispersion1(final CountFrequencies frequencies, final RealVar mean1) {
    return StaticUtils.latentReal();
  }
  
  private static RealVar latentMean2(final CountFrequencies frequencies, final RealVar mean1, final RealVar overdispersion1) {
    return StaticUtils.latentReal();
  }
  
  private static RealVar latentOverdispersion2(final CountFrequencies frequencies, final RealVar mean1, final RealVar overdispersion1, final RealVar mean2) {
    return StaticUtils.latentReal();
  }
  
  private static RealVar latentNUMIMean(final CountFrequencies frequencies, final RealVar mean1, final RealVar overdispersion1, final RealVar mean2, final RealVar overdispersion2) {
    return StaticUtils.latentReal();
  }
  
  private static RealVar latentPi(final CountFrequencies frequencies, final RealVar mean1, final RealVar overdispersion1, final RealVar mean2, final RealVar overdispersion2, final RealVar nUMIMean) {
    return StaticUtils.latentReal();
  }
  
  /**
   * Stores the given references directly; the DeboxedName annotations name each parameter after
   * its model variable.
   */
  public SingleGuide(@DeboxedName("frequencies") final CountFrequencies frequencies, @DeboxedName("mean1") final RealVar mean1, @DeboxedName("overdispersion1") final RealVar overdispersion1, @DeboxedName("mean2") final RealVar mean2, @DeboxedName("overdispersion2") final RealVar overdispersion2, @DeboxedName("nUMIMean") final RealVar nUMIMean, @DeboxedName("pi") final RealVar pi) {
    this.frequencies = frequencies;
    this.mean1 = mean1;
    this.overdispersion1 = overdispersion1;
    this.mean2 = mean2;
    this.overdispersion2 = overdispersion2;
    this.nUMIMean = nUMIMean;
    this.pi = pi;
  }
  
  @Override
  public Collection<ModelComponent> components() {
    final ArrayList<ModelComponent> components = new ArrayList<ModelComponent>();
    // Exponential prior on mean1 with its rate taken from Mean1RateValueSupplier.
    components.add(new Exponential(mean1Argument(frequencies, mean1, overdispersion1, mean2, overdispersion2, nUMIMean, pi), new Mean1RateValueSupplier()));
    components.add(new Exponential(overdispersion1Argument(frequencies, mean1, overdispersion1, mean2, overdispersion2, nUMIMean, pi), new Overdispersion1RateValueSupplier()));
    components.add(new Exponential(mean2Argument(frequencies, mean1, overdispersion1, mean2, overdispersion2, nUMIMean, pi), new Mean2RateValueSupplier()));
    components.add(new Exponential(overdispersion2Argument(frequencies, mean1, overdispersion1, mean2, overdispersion2, nUMIMean, pi), new Overdispersion2RateValueSupplier()));
    components.add(new Exponential(nUMIMeanArgument(frequencies, mean1, overdispersion1, mean2, overdispersion2, nUMIMean, pi), new NUMIMeanRateValueSupplier()));
    // Uniform prior restricting pi to [0, 1], so sampled weights stay inside the range that
    // censoredCountsDistribution accepts.
    components.add(new ContinuousUniform(piArgument(frequencies, mean1, overdispersion1, mean2, overdispersion2, nUMIMean, pi), new PiLowerBoundSupplier(), new PiUpperBoundSupplier()));
    // Likelihood term linking the data to the mixture; both suppliers get the same six variables
    // in the same order.
    components.add(new CensoredExchangeableCounts(censoredCountsFrequencies(frequencies, mean1, overdispersion1, mean2, overdispersion2, nUMIMean, pi), new CensoredCountsDistributionSupplier(nUMIMean, pi, mean1, overdispersion1, mean2, overdispersion2), new CensoredCountsMeanSupplier(nUMIMean, pi, mean1, overdispersion1, mean2, overdispersion2)));
    return components;
  }
}
