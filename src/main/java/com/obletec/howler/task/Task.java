/*
 * Base for persisted background jobs that a manager runs in priority order. Subclasses supply
 * their type and JSON metadata for storage, the work itself, cancellation and failure reporting.
 * The retry flag records that a task has already been attempted.
 */
package com.obletec.howler.task;

import com.obletec.howler.Entity;
import com.obletec.howler.HowlerService;

import org.json.JSONObject;

public abstract class Task extends Entity implements Comparable<Task> {

    public enum TaskType {
        SEND_MESSAGE
    }

    private int priority;
    private boolean isRetry = false;

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Default is no retry; subclasses override it to request another run after completion.
     */
    public boolean needRetry() {
        return false;
    }

    public boolean isRetry() {
        return isRetry;
    }

    public void setRetry() {
        isRetry = true;
    }

    public interface TaskCompletedHandler {
        void onTaskCompleted(Task task, boolean cancelled, Exception e);
    }

    public abstract TaskType getTaskType();

    public abstract JSONObject getTaskMeta();

    public abstract void execute(HowlerService service, TaskCompletedHandler handler);

    public abstract void cancel();

    public abstract void setError(HowlerService service, Exception e);

    @Override
    public int compareTo(Task another) {
        // Natural ordering puts lower priority values first, so a PriorityQueue head is the
        // smallest value.
        return Integer.compare(getPriority(), another.getPriority());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // A task not yet inserted has no meaningful id, so it equals only itself.
        if (!isInserted() || !(obj instanceof Task)) {
            return false;
        }
        Task other = (Task)obj;
        return getEntityId() == other.getEntityId();
    }
}
