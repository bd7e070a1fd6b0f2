package fr.sollafen.hippsystems;

/**
 * What a task hands to its callback: its title, its progress in percent and, on failure, the reason.
 */
public class HSCallBackResponseBase {

    private Object _source;
    private String failReason = "";
    private String taskTitle = "";
    private double progress = 0d;

    public HSCallBackResponseBase(Object source) {
        _source = source;
    }

    public String getFailReason() {
        return failReason;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }

    public String getTaskTitle() {
        return taskTitle;
    }

    public void setTaskTitle(String taskTitle) {
        this.taskTitle = taskTitle;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }
}
