package com.jalverex.connector.core.topology;

import java.util.Map;

/**
 * Knows which workflow each binding belongs to.
 */
public final class MicroIntegrationTopology {
    private final Map<String, String> workflowIdsByBindingName;

    /**
     * Builds the topology from a map of binding name to workflow id.
     */
    public MicroIntegrationTopology(Map<String, String> workflowIdsByBindingName) {
        this.workflowIdsByBindingName = Map.copyOf(workflowIdsByBindingName);
    }

    /**
     * Returns the named binding. A name that no workflow holds is refused.
     */
    public Binding binding(String bindingName) {
        String workflowId = workflowIdsByBindingName.get(bindingName);
        if (workflowId == null) {
            throw new IllegalArgumentException("No workflow holds binding %s".formatted(bindingName));
        }
        return new Binding(workflowId);
    }

    /**
     * A binding, known by the id of the workflow it belongs to.
     */
    public record Binding(String workflowId) {
    }
}
