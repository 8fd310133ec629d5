import com.ibm.websphere.rest.RenderUtils

def sortByRelevance(searchResults, query, apx) {
    return RenderUtils.sortByRelevance(searchResults, query, apx)
}
