package com.obletec.howler.task;

import com.obletec.howler.HowlerService;
import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.util.Log;

import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutionException;

/**
 * Runs stored tasks one at a time. The task currently executing stays in the queue until it
 * completes, and a task added meanwhile waits even when its priority puts it at the head.
 */
public class TaskManager implements Task.TaskCompletedHandler {

    private final PriorityQueue<Task> taskQueue = new PriorityQueue<>();
    private final TaskDAO taskDAO;
    private final HowlerService service;

    public TaskManager(TaskDAO taskDAO, HowlerService service) {
        this.taskDAO = taskDAO;
        this.service = service;
    }

    /**
     * Reloaded rows keep their retry flag, so a message that had already been started sends retry
     * true.
     */
    public synchronized void loadTasksFromDisk() {
        List<Task> tasks = this.taskDAO.getTasks();
        taskQueue.addAll(tasks);
        executeNextTask();
    }

    public synchronized void add(Task task) {
        if (!task.isInserted()) {
            try {
                taskDAO.insert(task).get();
            } catch (InterruptedException | ExecutionException e) {
                Log.severe(this, "Insert task failed", e);
                ExceptionLogger.getInstance().log(e);
                task.setError(service, e);
                return;
            }
        }

        // An empty queue means no task is running, so the new task starts now. Otherwise it waits
        // until onTaskCompleted starts it.
        boolean shouldExecute = taskQueue.isEmpty();
        taskQueue.add(task);

        if (shouldExecute) {
            executeTask(task);
        }else {
            Log.fine(this, "Task is executing, enqueue task " + task);
        }
    }

    private void executeTask(Task task) {
        Log.fine(this, "Execute task " + task);
        // execute reads isRetry before setRetry runs, so only the first attempt sends false. The
        // update stores the flag for later reloads.
        task.execute(service, this);
        task.setRetry();
        taskDAO.update(task);
    }

    @Override
    public synchronized void onTaskCompleted(Task task, boolean cancelled, Exception e) {
        if (e != null) {
            ExceptionLogger.getInstance().log(e);
        }
        Log.fine(this, String.format(
                "%s completed, cancelled: %s, error: %s",
                task, cancelled, e));
        // A retried task stays in the queue and runs again at once, with no delay between attempts.
        if (task.needRetry()) {
            executeTask(task);
        }else {
            taskDAO.remove(task);
            taskQueue.remove(task);
            executeNextTask();
        }
    }

    private void executeNextTask() {
        Task nextTask = taskQueue.peek();
        if (nextTask != null) {
            executeTask(nextTask);
        }
    }

    public int getTasksCount(Task.TaskType taskType) {
        return taskDAO.getTaskCounts(taskType);
    }
}
