// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Sentities.Variants;

/** The variants a scamper is born as when an infected evolves. */
public enum ScamperVariants {
    DEFAULT
}
