package com.jalverex.connector.core.properties;

/**
 * The settings of one workflow.
 */
public final class WorkflowProperties {
    private final Transform transform = new Transform();

    public Transform getTransform() {
        return transform;
    }

    /**
     * Whether the workflow transforms its messages.
     */
    public static final class Transform {
        private boolean enabled;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
