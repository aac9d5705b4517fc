package com.jalverex.connector.core.properties;

import java.util.HashMap;
import java.util.Map;

/**
 * The connector's settings. Each workflow's settings are kept under the workflow's id.
 */
public final class ConnectorProperties {
    private final Map<String, WorkflowProperties> workflows = new HashMap<>();

    public Map<String, WorkflowProperties> getWorkflows() {
        return workflows;
    }
}
