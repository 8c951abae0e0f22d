/*
 * Runs a batch on its own thread: each target string goes through App.processTarget in order, with
 * the silent flag passed along. Once the loop ends, the owner's task is marked done and its result
 * is copied into Config.batchResult, with Config.position reset to 0. App.onBatchFinished runs
 * before the popup repaints. When silent is false, the task's begin and end calls bracket the
 * work.
 */
package unnamed;

import multime.MultiME;

/** 批量处理的后台线程*/
final class BatchTaskThread extends Thread {

    static {MultiME.classLoaded("cy");}

    private App owner;
    private final String[] targets;
    private final boolean silent;

    BatchTaskThread(App owner, boolean silent, String[] targets){
        this.owner = owner;
        this.silent = silent;
        this.targets = targets;
    }

    public void run() {
        // a 准备
        if(!silent) App.getTask(owner).begin();
        // b 逐个处理, 被停止时中断
        for(int i=0; i<targets.length; i++){
            App.processTarget(owner, targets[i], silent);
            // The stop check comes after processing, so a target that has started always completes
            // before the loop breaks.
            if(App.isStopped(owner)) break;
        }
        App.getTask(owner).setDone(true);
        // c 干活完毕
        if(!silent) App.getTask(owner).end();
        App.popupOf(owner).setMessage(Strings.values[110]);
        App.popupOf(owner).setType(1);
        // d 保存结果
        Config.batchResult = App.getTask(owner).getResult();
        Config.position = 0;
        // e 收尾并刷新界面
        App.onBatchFinished(owner);
        App.popupOf(owner).repaint();
    }
    public static void staticClinitSuperClone(){MultiME.classLoaded("cy");}
    public static void staticSuperCleaningRoutine() { }

}
