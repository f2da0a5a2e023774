/*
 * Pure decision helpers for pull merging. decide turns four flags about a server exercise and its
 * local match into an Action. isDeleted settles a live row against a same-name tombstone by
 * updatedAt, decideSession compares finish times, and missingRefs filters refs against a known
 * set. No state is shared: callers look up local rows first and pass only booleans and timestamps,
 * so every result follows from the arguments alone.
 */
package com.obnonix.recorder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 拉取合并时的纯决策函数：按 ref / 按名匹配到本地记录后，决定如何处理服务器数据。
 *
 * 结果枚举：
 *  - INSERT_FROM_SERVER：本地没有，直接写入。
 *  - KEEP_LOCAL：按 ref 命中，且本地未 synced（有未推送改动）→ 保留本地。
 *  - OVERWRITE_FROM_SERVER：按 ref 命中，且本地已 synced → 用服务器覆盖。
 *  - ADOPT_AND_KEEP：只按名命中、且本地未 synced → 补上服务器 ref，本地数据原样保留。
 *  - ADOPT_AND_OVERWRITE：只按名命中、且本地已 synced → 补上 ref + 用服务器数据覆盖。
 *  - NOTHING：服务器是删除记录且本地没有 → 跳过。
 *  - DELETE_LOCAL：服务器是删除记录且本地仍有 → 清掉本地记录。
 */
final class SyncMerge {

    // 表示“该侧没有记录”的 updatedAt 哨兵值
    static final long NO_ROW = Long.MIN_VALUE;

    enum Action {
        DELETE_LOCAL,
        INSERT_FROM_SERVER,
        OVERWRITE_FROM_SERVER,
        KEEP_LOCAL,
        ADOPT_AND_OVERWRITE,
        ADOPT_AND_KEEP,
        NOTHING
    }

    private SyncMerge() {}

    /**
     * 服务器删除记录：本地有 → DELETE_LOCAL，本地没有 → NOTHING；
     * 否则按是否存在、是否按 ref 命中、本地是否已 synced 选择合并方式。
     */
    static Action decide(boolean deleted, boolean localExists,
                         boolean matchedByRef, boolean localSynced) {
        // The deleted flag is checked first, so matchedByRef and localSynced have no effect on
        // tombstones.
        if (deleted) {
            return localExists ? Action.DELETE_LOCAL : Action.NOTHING;
        }
        if (!localExists) {
            return Action.INSERT_FROM_SERVER;
        }
        // Example: a row that exists, was not matched by ref and is not synced skips this branch
        // and ends at ADOPT_AND_KEEP.
        if (matchedByRef) {
            // 两边 ref 已一致：本地已同步则用服务器覆盖，否则保留本地改动
            return localSynced ? Action.OVERWRITE_FROM_SERVER : Action.KEEP_LOCAL;
        }
        // 只按名匹上（本地 ref 不一致）：先收编服务器 ref
        return localSynced ? Action.ADOPT_AND_OVERWRITE : Action.ADOPT_AND_KEEP;
    }

    /** 返回 refs 中非空且不在 known 里的条目；任一参数为 null 时返回空列表。 */
    static List<String> missingRefs(List<String> refs, Set<String> known) {
        List<String> missing = new ArrayList<>();
        // A null for either argument skips the loop and returns an empty list; duplicate entries
        // in refs are kept, in their original order.
        if (refs != null && known != null) {
            for (String ref : refs) {
                if (ref != null && !ref.isEmpty() && !known.contains(ref)) {
                    missing.add(ref);
                }
            }
        }
        return missing;
    }

    /**
     * 同名存活记录与墓碑的取舍：存活记录缺失（NO_ROW）或墓碑严格更新时判为已删除；
     * 平手归存活。
     */
    static boolean isDeleted(long liveUpdatedAt, long deletedUpdatedAt) {
        if (liveUpdatedAt == NO_ROW) {
            return true;
        }
        // Example: live 1000 against tombstone 1000 is a tie and stays live, while a tombstone at
        // 1001 wins; live NO_ROW is deleted whatever the tombstone time.
        return deletedUpdatedAt > liveUpdatedAt;
    }

    // ============================================================
    //  会话合并
    //
    // 本地不存在 → 插入；已存在时仅当服务器 finished_at 更新才覆盖，否则跳过。
    // ============================================================

    enum SessionAction { INSERT, UPDATE, SKIP }

    static SessionAction decideSession(boolean exists, long localFinishedAt,
                                       long serverFinishedAt) {
        if (!exists) return SessionAction.INSERT;
        // Equal finish times skip, e.g. local 5000 against server 5000; only a strictly later
        // server time updates.
        return serverFinishedAt > localFinishedAt ? SessionAction.UPDATE : SessionAction.SKIP;
    }
}
