// Stand-in for the blang library, which no registry reached here serves.
package blang.core;

/** A leaf factor of a model; the runner samples from the sum of their log densities. */
public interface LogScaleFactor extends ModelComponent {
  double logDensity();
}
