// The singular of a resource name, e.g. Users -> User, Policies -> Policy, Addresses -> Address.
def singularize(word) {
    def w = word.toString()
    if (w.endsWith('ies')) return w[0..-4] + 'y'
    if (w.endsWith('sses') || w.endsWith('xes')) return w[0..-3]
    if (w.endsWith('s') && !w.endsWith('ss')) return w[0..-2]
    return w
}
