/*
 * Steps the player through a fixed chain of 17 tasks whose progress lives in the static taskStates
 * array: -1 not started, 0 running, 1 ended. onEvent checks a game event against the current
 * task's end condition and calls tick, which runs updateMission. updateMission moves the current
 * task at most one state per call. Conditions are rows of ENEMY_CONDITION: type 7 waits for
 * another task to end, while types 0 to 2 compare goodsNum with a count. When a task ends,
 * goodsNum resets, the index moves on and the owner's player gets applyBonus with the new index.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class MissionManager {
   public GameCanvas owner;
   public int goodsNum = 0;
   /**
    * Indexed by task number; the static arrays and currentTask are shared by every MissionManager
    * instance.
    */
   public static byte[] taskStates = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
   public static byte[] taskIds = new byte[]{0, 0, 0, 1, 2, 3, 4, 5, 6, 4, 1, 7, 3, 8, 9, 4, 1};
   /**
    * Per task, column 6 is the start condition and column 7 the end condition, both row numbers in
    * ENEMY_CONDITION.
    */
   public static int[][] taskTable = new int[][]{{1, 3, 3, 3, 103, 6, 0, 17}, {5, 5, 5, 4, 104, 4, 1, 18}, {6, 6, 6, 5, 6, 6, 2, 19}, {8, 8, 16, 15, 15, -1, 3, 20}, {21, 24, 23, 23, 23, -1, 4, 21}, {29, 30, 29, 29, 29, -1, 5, 22}, {31, 33, 33, 32, 32, -1, 6, 23}, {37, 38, 37, 37, 37, -1, 7, 24}, {42, 44, 44, 43, 43, -1, 8, 25}, {45, 52, 52, 51, 51, -1, 9, 26}, {57, 60, 60, 59, 59, -1, 10, 27}, {64, 67, 67, 66, 66, -1, 11, 28}, {72, 74, 74, 73, 73, -1, 12, 29}, {75, 79, 79, 78, 78, -1, 13, 30}, {82, 83, 83, 82, 82, -1, 14, 31}, {84, 87, 87, 86, 86, -1, 15, 32}, {96, 99, 99, 98, 98, -1, 16, 33}};
   /**
    * Row layout: condition type, then a count (types 0 to 2) or a task index (type 7), then the
    * target id that onEvent must see.
    */
   public static final int[][] ENEMY_CONDITION = new int[][]{{7, 0, 0}, {7, 1, 0}, {7, 2, 0}, {7, 3, 0}, {7, 4, 0}, {7, 5, 0}, {7, 6, 0}, {7, 7, 0}, {7, 8, 0}, {7, 9, 0}, {7, 10, 0}, {7, 11, 0}, {7, 12, 0}, {7, 13, 0}, {7, 14, 0}, {7, 15, 0}, {7, 16, 0}, {2, 1, 23}, {2, 1, 24}, {2, 1, 25}, {2, 1, 14}, {2, 1, 22}, {2, 1, 26}, {2, 1, 22}, {2, 1, 22}, {2, 1, 22}, {2, 1, 22}, {2, 1, 22}, {2, 1, 22}, {2, 1, 22}, {2, 1, 22}, {2, 1, 22}, {2, 1, 22}, {2, 1, 22}};
   public static int currentTask = 0;

   public final void setCurrentTask(int task) {
      // Indexes past the last task are ignored, so after the final task currentTask stays at 16.
      if(task < taskStates.length) {
         currentTask = task;
      }

   }

   public final int getCurrentTask() {
      return currentTask;
   }

   public final void updateMission() {
      int task = this.getCurrentTask();
      System.out.println("");
      switch(taskStates[task]) {
      case -1:
         // A start condition of -1 starts the task at once; otherwise it waits until that
         // condition row is met.
         if(taskTable[task][6] == -1) {
            taskStates[task] = 0;
            System.out.println(new StringBuffer("--<mission ").append(task).append(" started>--").toString());
         } else if(this.isConditionMet(taskTable[task][6])) {
            taskStates[task] = 0;
            System.out.println(new StringBuffer("--<mission ").append(task).append(" started>--").toString());
         }
         break;
      case 0:
         // A -1 in column 4 ends the task without checking a condition. Otherwise, with task 0
         // running, onEvent(2, 23) raises goodsNum to 1 and end row 17 {2, 1, 23} is met because 1
         // >= 1.
         if(taskTable[task][4] == -1) {
            taskStates[task] = 1;
            this.setCurrentTask(this.getCurrentTask() + 1);
            System.out.println(new StringBuffer("++<mission ").append(task).append(" ended>==").toString());
         } else if(this.isConditionMet(taskTable[task][7])) {
            taskStates[task] = 1;
            this.goodsNum = 0;
            // Only when the finished task's index is above 2 does this show a wrapped message,
            // labelled 139 plus the task index read from owner.progress.
            if(this.getCurrentTask() > 2) {
               this.owner.currentDialog = new MessageBox(MessageBox.wrapText(this.owner.labelFor(139 + this.owner.progress.getCurrentTask()), Font.getFont(0, 0, 8), MessageBox.textWidth), this.owner);
            }

            this.setCurrentTask(this.getCurrentTask() + 1);
            System.out.println(new StringBuffer("--------------------------->getNewTaskId() ").append(this.getCurrentTask()).toString());
            this.owner.player.applyBonus(this.getCurrentTask());
            System.out.println(new StringBuffer("==<mission ").append(task).append(" ended>==").toString());
         }
      }

   }

   public final void tick() {
      this.updateMission();
   }

   public final boolean isConditionMet(int index) {
      System.out.println(new StringBuffer("TASK_CONDITION[index][0] ").append(ENEMY_CONDITION[index][0]).append("goodsNum ").append(this.goodsNum).toString());
      switch(ENEMY_CONDITION[index][0]) {
      case 0:
      case 1:
      case 2:
         // For counting types the task is met once goodsNum has reached the count in column 1.
         if(this.goodsNum >= ENEMY_CONDITION[index][1]) {
            return true;
         }
         break;
      case 7:
         // Type 7 is met only when the task named in column 1 has state 1.
         if(taskStates[ENEMY_CONDITION[index][1]] == 1) {
            return true;
         }
      }

      return false;
   }

   public final void onEvent(int eventType, int targetId) {
      // The event is checked only against the current task's end condition, read through column 7
      // of taskTable.
      int condition = this.getCurrentTask();
      condition = taskTable[condition][7];
      switch(eventType) {
      case 0:
         if(ENEMY_CONDITION[condition][0] == eventType && targetId == ENEMY_CONDITION[condition][2]) {
            this.tick();
            return;
         }
         break;
      case 1:
         // Types 1 and 2 count an item only when the target id matches the condition, then re-run
         // updateMission.
         if(ENEMY_CONDITION[condition][0] == eventType && targetId == ENEMY_CONDITION[condition][2]) {
            ++this.goodsNum;
            this.tick();
            return;
         }
         break;
      case 2:
         if(ENEMY_CONDITION[condition][0] == eventType && targetId == ENEMY_CONDITION[condition][2]) {
            ++this.goodsNum;
            this.tick();
            return;
         }
         break;
      case 8:
         // Type 8 matches on the event type alone, with no target id. Events of other types are
         // ignored.
         if(ENEMY_CONDITION[condition][0] == eventType) {
            this.tick();
            return;
         }
      }

   }

   public final void setTaskState(int task, byte state) {
      taskStates[task] = state;
   }

   public final byte getTaskState(int task) {
      return taskStates[task];
   }

   /**
    * Returns true once the task has left state -1, that is when it is running or ended.
    */
   public final boolean isNotStarted(int task) {
      if(this.getTaskState(task) == -1) {
         return false;
      } else {
         return true;
      }
   }

   public final boolean isEnded(int task) {
      if(this.getTaskState(task) == 1) {
         return true;
      } else {
         return false;
      }
   }

   public MissionManager(GameCanvas owner) {
      super();
      this.owner = owner;
   }
}
