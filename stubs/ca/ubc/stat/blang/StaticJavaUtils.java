// Stand-in for the blang library's command-line runner, which no registry reached here serves:
// it fills the builder from the options, then samples the latent variables by slice sampling.
package ca.ubc.stat.blang;

import blang.core.LogScaleFactor;
import blang.core.Model;
import blang.core.ModelBuilder;
import blang.core.ModelComponent;
import blang.core.RealConstant;
import blang.core.RealVar;
import blang.inits.Arg;
import blang.inits.DesignatedConstructor;
import blang.types.StaticUtils;
import blang.types.internals.RealScalar;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;

public class StaticJavaUtils {

  /**
   * Options: --model.NAME VALUE for each @Arg field of the builder, and --engine.nScans N. Prints a
   * CSV row of the latent variables for each scan.
   */
  public static void callRunner(final Class<? extends ModelBuilder> builderClass, final String[] arguments) {
    try {
      final ModelBuilder builder = (ModelBuilder) designatedConstructor(builderClass.getEnclosingClass()).invoke(null);
      int nScans = 1000;
      for (int i = 0; i < arguments.length; i += 2) {
        final Field field = arguments[i].startsWith("--model.") ? argField(builderClass, arguments[i].substring(8)) : null;
        if (i + 1 == arguments.length || (field == null && !arguments[i].equals("--engine.nScans"))) {
          throw new IllegalArgumentException("Unknown option or no value: " + arguments[i] + "; options: " + options(builderClass) + "--engine.nScans N");
        }
        if (field == null) {
          nScans = Integer.parseInt(arguments[i + 1]);
        } else {
          final Class<?> type = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
          field.set(builder, Optional.of(type == RealVar.class ? new RealConstant(Double.parseDouble(arguments[i + 1])) : designatedConstructor(type).invoke(null, arguments[i + 1])));
        }
      }
      final Model model = builder.build();
      final List<String> names = new ArrayList<String>();
      final List<RealScalar> latents = new ArrayList<RealScalar>();
      for (final Field field : model.getClass().getDeclaredFields()) {
        field.setAccessible(true);
        final Object value = field.get(model);
        if (value instanceof RealScalar) {
          names.add(field.getName());
          latents.add((RealScalar) value);
        }
      }
      final List<LogScaleFactor> factors = new ArrayList<LogScaleFactor>();
      collectFactors(model, factors);
      double current = logDensity(factors);
      if (current == Double.NEGATIVE_INFINITY) {
        throw new IllegalStateException("The starting state has density zero; check the fixed parameters.");
      }
      final Random random = new Random(1);
      // This stub prints the samples to standard output, while the Blang runner writes them to CSV
      // files in its results directory.
      System.out.println("sample," + String.join(",", names));
      for (int scan = 0; scan < nScans; scan++) {
        final StringBuilder row = new StringBuilder().append(scan);
        for (final RealScalar latent : latents) {
          current = slice(latent, factors, current, random);
          row.append(',').append(latent.doubleValue());
        }
        System.out.println(row);
      }
    } catch (final ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  private static Method designatedConstructor(final Class<?> type) {
    for (final Method method : type.getMethods()) {
      if (method.isAnnotationPresent(DesignatedConstructor.class) && Modifier.isStatic(method.getModifiers())) {
        return method;
      }
    }
    throw new IllegalArgumentException("No @DesignatedConstructor in " + type.getName());
  }

  private static Field argField(final Class<?> builderClass, final String name) {
    for (final Field field : builderClass.getFields()) {
      if (field.isAnnotationPresent(Arg.class) && field.getName().equals(name)) {
        return field;
      }
    }
    return null;
  }

  private static String options(final Class<?> builderClass) {
    final StringBuilder result = new StringBuilder();
    for (final Field field : builderClass.getFields()) {
      if (field.isAnnotationPresent(Arg.class)) {
        result.append("--model.").append(field.getName()).append(" VALUE, ");
      }
    }
    return result.toString();
  }

  private static void collectFactors(final ModelComponent component, final List<LogScaleFactor> factors) {
    if (component instanceof LogScaleFactor) {
      factors.add((LogScaleFactor) component);
    }
    if (component instanceof Model) {
      for (final ModelComponent child : ((Model) component).components()) {
        collectFactors(child, factors);
      }
    }
  }

  /** The sum of the factors' log densities; an invalid parameter or a NaN counts as density zero. */
  private static double logDensity(final List<LogScaleFactor> factors) {
    double sum = 0.0;
    try {
      for (final LogScaleFactor factor : factors) {
        sum += factor.logDensity();
      }
    } catch (final StaticUtils.InvalidParameter e) {
      return Double.NEGATIVE_INFINITY;
    }
    return Double.isNaN(sum) ? Double.NEGATIVE_INFINITY : sum;
  }

  private static double logDensityAt(final RealScalar latent, final double value, final List<LogScaleFactor> factors) {
    latent.set(value);
    return logDensity(factors);
  }

  /**
   * One slice-sampling update of latent (stepping out with width 1, then shrinking); returns the
   * log density at the new value, where latent is left.
   */
  private static double slice(final RealScalar latent, final List<LogScaleFactor> factors, final double current, final Random random) {
    final double start = latent.doubleValue();
    final double level = current + Math.log(random.nextDouble());
    double left = start - random.nextDouble();
    double right = left + 1.0;
    while (logDensityAt(latent, left, factors) > level) {
      left -= 1.0;
    }
    while (logDensityAt(latent, right, factors) > level) {
      right += 1.0;
    }
    while (true) {
      final double proposal = left + random.nextDouble() * (right - left);
      final double density = logDensityAt(latent, proposal, factors);
      if (density > level) {
        return density;
      }
      if (proposal < start) {
        left = proposal;
      } else {
        right = proposal;
      }
    }
  }
}
