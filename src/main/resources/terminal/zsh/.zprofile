# Runs the user's own .zprofile, from their ZDOTDIR or else HOME, as zsh would have; then points zsh back here.
ZDOTDIR=${WTFCODE_USER_ZDOTDIR:-$HOME}
[[ -f $ZDOTDIR/.zprofile ]] && source $ZDOTDIR/.zprofile
ZDOTDIR=$WTFCODE_ZSH_STARTUP
