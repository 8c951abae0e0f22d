package unnamed;

import multime.MultiME;

/** 批量处理的后台线程*/
final class BatchTaskThread extends Thread {

    static {MultiME.classLoaded("cy");}

    private Player2 owner;
    private final String[] targets;
    private final boolean silent;

    BatchTaskThread(Player2 owner, boolean silent, String[] targets){
        this.owner = owner;
        this.silent = silent;
        this.targets = targets;
    }

    public void run() {
        // a 准备
        if(!silent) Player2.getTask(owner).begin();
        // b 逐个处理, 被停止时中断
        for(int i=0; i<targets.length; i++){
            Player2.processTarget(owner, targets[i], silent);
            // The stop flag is checked after each target, so the current target always completes.
            if(Player2.isStopped(owner)) break;
        }
        // Done is set even after a stop, so the finishing steps below always run.
        Player2.getTask(owner).setDone(true);
        // c 干活完毕
        if(!silent) Player2.getTask(owner).end();
        Player2.getScreen(owner).setStatus(Strings.texts[110]);
        Player2.getScreen(owner).setState(1);
        // d 保存结果
        Config.batchResult = Player2.getTask(owner).getResult();
        // Resets the read position to match the newly saved result.
        Config.position = 0;
        // e 收尾并刷新界面
        Player2.onBatchFinished(owner);
        Player2.getScreen(owner).refresh();
    }
    public static void staticClinitSuperClone(){MultiME.classLoaded("cy");}
    public static void staticSuperCleaningRoutine() { }

}
