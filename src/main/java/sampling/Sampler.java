/*
 * A callback that returns a float sample for a time value and an EventRouter.
 */
package sampling;

import metrics.EventRouter;

public interface Sampler {

  float sample(long nanos, EventRouter eventRouter);
}
