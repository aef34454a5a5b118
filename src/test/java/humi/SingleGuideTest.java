/*
 * Checks SingleGuide against a log density written out by hand for the table {1: 2, 2: 1} with
 * fixed parameters. The tests check that built factors reread a changed pi and that IntMixture
 * pairs each weight with the component at the same index. They also check that the builder keeps
 * set values and fills the rest, and they run main end to end on a temporary counts file with
 * standard output captured.
 */
package humi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import blang.core.IntDistribution;
import blang.core.LogScaleFactor;
import blang.core.ModelComponent;
import blang.core.RealConstant;
import blang.core.RealVar;
import blang.types.StaticUtils;
import blang.types.internals.RealScalar;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;

public class SingleGuideTest {
  
  private static SingleGuide model(final RealVar pi) {
    final SimpleCountFrequencies frequencies = new SimpleCountFrequencies();
    frequencies.setFrequency(1, 2);
    frequencies.setFrequency(2, 1);
    return new SingleGuide.Builder().setFrequencies(frequencies).setMean1(new RealConstant(1.0)).setOverdispersion1(new RealConstant(1.0)).setMean2(new RealConstant(3.0)).setOverdispersion2(new RealConstant(1.0)).setNUMIMean(new RealConstant(2.0)).setPi(pi).build();
  }
  
  /**
   * Unlike the runner's collection, this does not descend into nested Models; it casts every
   * component to LogScaleFactor.
   */
  private static double logDensity(final Collection<ModelComponent> components) {
    double sum = 0.0;
    for (final ModelComponent component : components) {
      sum += ((LogScaleFactor) component).logDensity();
    }
    return sum;
  }
  
  /** With overdispersion 1 the negative binomial is geometric: p(k) = (1/(1+mu)) (mu/(1+mu))^k. */
  private static double byHand(final double pi) {
    // The p values are mixture probabilities at counts 0, 1 and 2, with weight pi on the mean-1
    // geometric (p(k) = 0.5^(k+1)) and 1 - pi on the mean-3 one (0.25 · 0.75^k). At pi = 0.25: p0
    // = 0.3125, p1 = 0.203125, p2 = 0.13671875.
    final double p0 = pi * 0.5 + (1 - pi) * 0.25;
    final double p1 = pi * 0.25 + (1 - pi) * 0.25 * 0.75;
    final double p2 = pi * 0.125 + (1 - pi) * 0.25 * 0.75 * 0.75;
    // Four terms log(0.1) - 0.1 x at x = 1, 1, 3, 1 match the Exponential formula with rate 0.1,
    // and a fixed -2.0 is added on top.
    final double priors = 4 * Math.log(0.1) - 0.1 * (1.0 + 1.0 + 3.0 + 1.0) - 2.0;
    // With λ = 2, this is the censored counts term. Count 1 seen twice gives 2 (log 2 + log p1) -
    // log 2!. Count 2 seen once gives log 2 + log p2. The unseen items give -2 (1 - p0).
    return priors + 2 * (Math.log(2.0) + Math.log(p1)) - Math.log(2.0) + Math.log(2.0) + Math.log(p2) - 2.0 * (1 - p0);
  }
  
  @Test
  public void componentsGiveTheJointLogDensity() {
    assertEquals(byHand(0.25), logDensity(model(new RealConstant(0.25)).components()), 1e-9);
  }
  
  @Test
  public void censoredCountsRereadTheirVariables() {
    final RealScalar pi = new RealScalar(0.25);
    final Collection<ModelComponent> components = model(pi).components();
    // This first evaluation is discarded; the assert below fails if any value computed at pi 0.25
    // is served after the change.
    logDensity(components);
    pi.set(0.75);
    assertEquals(byHand(0.75), logDensity(components), 1e-9);
  }
  
  @Test
  public void mixtureWeightGoesWithComponentOfSameIndex() {
    final IntDistribution first = k -> Math.log(0.2);
    final IntDistribution second = k -> Math.log(0.6);
    // With weights (1, 0), only the first component counts, so the result is log 0.2. Pairing by
    // reversed index would give log 0.6.
    assertEquals(Math.log(0.2), IntMixture.distribution(StaticUtils.fixedSimplex(1.0, 0.0), Arrays.asList(first, second)).logDensity(3), 1e-12);
  }
  
  @Test
  public void builderKeepsWhatWasSetAndDefaultsTheRest() {
    final RealConstant pi = new RealConstant(0.3);
    final SingleGuide model = new SingleGuide.Builder().setPi(pi).build();
    assertSame(pi, model.getPi());
    assertTrue(model.getMean1() instanceof RealScalar);
    assertTrue(model.getNUMIMean() instanceof RealScalar);
    assertTrue(model.getFrequencies().counts().isEmpty());
  }
  
  private static String[] run(final String... options) throws Exception {
    final Path file = Files.createTempFile("frequencies", ".csv");
    Files.writeString(file, "1,5\n2,3\n30,4\n");
    // The file and nScans options take the first four slots, and the caller's options follow.
    final String[] arguments = new String[options.length + 4];
    arguments[0] = "--model.frequencies";
    arguments[1] = file.toString();
    arguments[2] = "--engine.nScans";
    arguments[3] = "5";
    System.arraycopy(options, 0, arguments, 4, options.length);
    final PrintStream out = System.out;
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed));
    try {
      SingleGuide.main(arguments);
    } finally {
      System.setOut(out);
    }
    return printed.toString().split("\n");
  }
  
  @Test
  public void mainSamplesFromACountsFile() throws Exception {
    final String[] lines = run();
    assertEquals("sample,mean1,overdispersion1,mean2,overdispersion2,nUMIMean,pi", lines[0]);
    // One header line plus one row per scan for nScans 5.
    assertEquals(6, lines.length);
    assertEquals(7, lines[5].split(",").length);
    // substring(2) drops the single-digit scan index and its comma, so only the sampled values are
    // compared.
    assertNotEquals(lines[4].substring(2), lines[5].substring(2));
  }
  
  @Test
  public void fixedPiIsNotSampledAndOutOfRangePiIsRefused() throws Exception {
    // A pi given on the command line becomes a constant, not a latent variable, so it is missing
    // from the header.
    assertEquals("sample,mean1,overdispersion1,mean2,overdispersion2,nUMIMean", run("--model.pi", "0.4")[0]);
    try {
      // The runner throws IllegalStateException when the starting log density is negative
      // infinity.
      run("--model.pi", "1.5");
      throw new AssertionError("pi 1.5 was accepted");
    } catch (final IllegalStateException e) {
      assertTrue(e.getMessage().contains("density zero"));
    }
  }
}
