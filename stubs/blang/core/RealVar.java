// Stand-in for the blang library, which no registry reached here serves.
package blang.core;

public interface RealVar {
  double doubleValue();
}
