/*
 * Callbacks for a news item being clicked, liked, tagged or commented on.
 */
package ru.solvevel.ar.listeners;

import ru.solvevel.ar.models.News;

public interface NewsListener {
    void onClick(News news);
    void onLike(News news);
    void onTag(News news);
    void onComment(News news);
}
