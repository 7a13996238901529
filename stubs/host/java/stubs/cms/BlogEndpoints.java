// Stand-in part: the CMS's announcement (blog) endpoints (sdk AnnouncementManager): a blog's
// revision and its folder zipped.
package stubs.cms;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import stubs.cms.CmsServer.Reply;
import stubs.cms.CmsServer.Request;

/**
 * Content: blogs/blogs.json {"blogs":[{"id":0,"revision":1},...]} and blogs/&lt;id&gt;/ (index.html,
 * &lt;locale&gt;.html). Blog 0 is the app's default announcement, asked for by app id.
 */
final class BlogEndpoints {
    private final Content mContent;

    BlogEndpoints(Content content) {
        mContent = content;
    }

    void register(CmsServer server) {
        // /blogs/blog_revision/<appId>/ and /blogs/get_blog_archive/<appId>/ are blog 0
        server.route("/blogs/blog_revision/", request -> revision("0"));
        server.route("/blogs/get_blog_archive/", request -> archive("0"));
        server.route("/blogs/get_blog_revision_new/", request -> revision(blogId(request)));
        server.route("/blogs/get_blog_archive_new/", request -> archive(blogId(request)));
    }

    private static String blogId(Request request) {
        return Content.safeName(request.rest, "blog id");
    }

    private Reply revision(String id) throws IOException {
        Map<String, Object> blog = entry(id);
        if (blog == null) {
            return Reply.notFound("blog " + id);
        }
        return Reply.number(Content.num(blog.get("revision"), 0));
    }

    private Reply archive(String id) throws IOException {
        File dir = mContent.file("blogs/" + id);
        if (entry(id) == null || !dir.isDirectory()) {
            return Reply.notFound("blog " + id);
        }
        return Reply.zip(Content.pack(dir, null));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> entry(String id) throws IOException {
        Object blogs = mContent.readJson("blogs/blogs.json").get("blogs");
        if (blogs instanceof List) {
            for (Object o : (List<Object>) blogs) {
                if (o instanceof Map && id.equals(Content.str(((Map<String, Object>) o).get("id")))) {
                    return (Map<String, Object>) o;
                }
            }
        }
        return null;
    }
}
