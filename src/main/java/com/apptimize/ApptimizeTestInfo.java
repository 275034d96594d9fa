/*
 * An immutable value object built by SDK code through its package-private constructor. Apps read
 * it through getters that return the stored fields as given.
 */
package com.apptimize;

import java.util.Date;

// Public description of one experiment the user is enrolled in.
public class ApptimizeTestInfo {
    private final String testName;
    private final long testId;
    private final String enrolledVariantName;
    /**
     * Boxed, so it can be null; getEnrolledVariantId then returns null rather than a default
     * number.
     */
    private final Long enrolledVariantId;
    private final Date testStartedDate;
    private final Date testEnrolledDate;
    private final boolean userHasParticipated;
    private final int cycle;
    private final int currentPhase;
    /**
     * Also boxed and may be null, unlike the int phase fields. Callers must check before unboxing,
     * because unboxing null throws NullPointerException.
     */
    private final Integer participationPhase;

    /**
     * Package-private, so only SDK code creates instances; nothing is validated and every argument
     * is stored unchanged.
     */
    ApptimizeTestInfo(String testName, long testId, String enrolledVariantName, Long enrolledVariantId,
                      Date testStartedDate, Date testEnrolledDate, boolean userHasParticipated,
                      int cycle, int currentPhase, Integer participationPhase) {
        this.testName = testName;
        this.testId = testId;
        this.enrolledVariantName = enrolledVariantName;
        this.enrolledVariantId = enrolledVariantId;
        this.testStartedDate = testStartedDate;
        this.testEnrolledDate = testEnrolledDate;
        this.userHasParticipated = userHasParticipated;
        this.cycle = cycle;
        this.currentPhase = currentPhase;
        this.participationPhase = participationPhase;
    }

    public String getTestName() {
        return testName;
    }

    public long getTestId() {
        return testId;
    }

    public String getEnrolledVariantName() {
        return enrolledVariantName;
    }

    public Long getEnrolledVariantId() {
        return enrolledVariantId;
    }

    public Date getTestStartedDate() {
        return testStartedDate;
    }

    public Date getTestEnrolledDate() {
        return testEnrolledDate;
    }

    /**
     * Has no get or is prefix, so tools that follow JavaBeans naming will not treat this as a
     * property.
     */
    public boolean userHasParticipated() {
        return userHasParticipated;
    }

    public int getCycle() {
        return cycle;
    }

    public int getCurrentPhase() {
        return currentPhase;
    }

    public Integer getParticipationPhase() {
        return participationPhase;
    }
}
